// Stand-in for the VPN device behind VpnService.Builder, which Robolectric lacks: there addAddress
// throws NoSuchMethodError (InetAddress.parseNumericAddress exists only in Android's libcore) and
// nothing stands behind establish(). This shadow (listed under shadows= in robolectric.properties)
// records the configuration, and establish() returns a real ParcelFileDescriptor.
package com.pelranex.android.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    /** What one established VPN interface was configured with. */
    data class Config(
        val session: String?,
        val addresses: List<String>,
        val routes: List<String>,
        val dnsServers: List<String>,
        val metered: Boolean?,
        val allowedApps: List<String>,
        val disallowedApps: List<String>,
    )

    @field:RealObject private lateinit var builder: VpnService.Builder
    private lateinit var service: VpnService
    private var session: String? = null
    private val addresses = mutableListOf<String>()
    private val routes = mutableListOf<String>()
    private val dnsServers = mutableListOf<String>()
    private var metered: Boolean? = null
    private val allowedApps = mutableListOf<String>()
    private val disallowedApps = mutableListOf<String>()

    @Implementation
    fun __constructor__(service: VpnService) {
        this.service = service
        Shadow.invokeConstructor(VpnService.Builder::class.java, builder, ClassParameter.from(VpnService::class.java, service))
    }

    @Implementation
    fun setSession(session: String) = record { this.session = session }

    /**
     * Records any address unchecked; the platform throws IllegalArgumentException on invalid ones.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record { addresses += "$address/$prefixLength" }

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record { routes += "$address/$prefixLength" }

    @Implementation
    fun addDnsServer(address: String) = record { dnsServers += address }

    @Implementation
    fun setMetered(isMetered: Boolean) = record { metered = isMetered }

    @Implementation
    fun addAllowedApplication(packageName: String) = record { allowedApps += known(packageName) }

    @Implementation
    fun addDisallowedApplication(packageName: String) = record { disallowedApps += known(packageName) }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // A temp file, not a TUN device, and never null, unlike the platform when the app is not
        // prepared.
        val tun = File.createTempFile("tun", null).apply { deleteOnExit() }
        lastEstablished = Config(session, addresses.toList(), routes.toList(), dnsServers.toList(), metered,
            allowedApps.toList(), disallowedApps.toList())
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE)
    }

    private fun record(change: () -> Unit): VpnService.Builder {
        change()
        return builder
    }

    /** Throws NameNotFoundException for a package the PackageManager does not know, as the platform does. */
    private fun known(packageName: String): String {
        service.packageManager.getApplicationInfo(packageName, 0)
        return packageName
    }

    companion object {
        /** The configuration of the last interface that establish() returned, for tests to read. */
        @Volatile @JvmStatic var lastEstablished: Config? = null
    }
}
