package com.pelranex.android.model

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class StrategyRepository @Inject constructor() {
    /**
     * The list order is fixed, with "combo" first. Each id is unique, so lookups by id are
     * unambiguous.
     */
    private val strategies = listOf(
        Strategy("combo",  "Комбо",           "disorder + OOB по SNI (рекомендуется)",  listOf("--disorder","1+s","--oob","1+s")),
        Strategy("uni1",   "Split SNI",        "Разбивка по SNI (split 1+s)",            listOf("--split","1+s")),
        Strategy("uni2",   "Disorder SNI",     "Disorder по SNI (disorder 1+s)",         listOf("--disorder","1+s")),
        Strategy("uni3",   "Split + Disorder SNI", "split 1+s + disorder 1+s",           listOf("--split","1+s","--disorder","1+s")),
        Strategy("uni4",   "Fake TTL 8",       "Fake-пакет TTL=8 + split SNI",           listOf("--split","1+s","--fake","-1","--ttl","8","--tls-sni","www.iana.org")),
        Strategy("uni5",   "Fake TTL 6",       "Fake-пакет TTL=6 + disorder SNI",        listOf("--disorder","1+s","--fake","-1","--ttl","6","--tls-sni","www.iana.org")),
        Strategy("uni6",   "Auto + TLS Record","auto retry + TLS record split по SNI",   listOf("--auto=torst","--tlsrec","1+s")),
        Strategy("uni7",   "Disorder + OOB",   "disorder SNI + OOB байт",                listOf("--disorder","1+s","--oob","1+s")),
        Strategy("uni8",   "Split pos=2 SNI",  "split на позиции 2 от SNI",              listOf("--split","2+s","--disorder","2+s")),
        Strategy("uni9",   "Fake www.google.com", "Fake-пакет с SNI google + disorder",  listOf("--disorder","1+s","--fake","-1","--ttl","8","--tls-sni","www.google.com")),
        Strategy("uni10",  "Полный комбо",     "split+disorder+fake+tlsrec (максимум)",  listOf("--split","1+s","--disorder","1+s","--tlsrec","1+s","--fake","-1","--ttl","8","--auto=torst","--tls-sni","www.iana.org")),
    )
    /**
     * Returns the same read-only list on every call.
     */
    val all get() = strategies
    /**
     * Returns null for an unknown id. Matching is exact and case-sensitive.
     */
    fun getById(id: String) = strategies.firstOrNull { it.id == id }
}
