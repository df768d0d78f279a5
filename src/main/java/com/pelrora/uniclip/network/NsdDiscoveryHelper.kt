package com.pelrora.uniclip.network

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.util.Log

/**
 * Finds the Mac on the local network through its mDNS service and reports the resolved host
 * address and port, so a Mac whose address changed can be reached again.
 */
class NsdDiscoveryHelper(
    context: Context,
    private val onServiceResolved: (ip: String, port: Int) -> Unit
) {
    companion object {
        const val SERVICE_TYPE = "_uniclip._tcp."
    }

    private val nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    // A listener can be registered only once, so each discovery run gets a new one.
    private var discoveryListener: NsdManager.DiscoveryListener? = null

    fun startDiscovery() {
        if (discoveryListener != null) return
        val listener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) {
                Log.d("NsdDiscovery", "Discovery started for $serviceType")
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                Log.d("NsdDiscovery", "Found service ${serviceInfo.serviceName}")
                @Suppress("DEPRECATION")
                nsdManager.resolveService(serviceInfo, resolveListener())
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                Log.d("NsdDiscovery", "Lost service ${serviceInfo.serviceName}")
            }

            override fun onDiscoveryStopped(serviceType: String) {
                Log.d("NsdDiscovery", "Discovery stopped for $serviceType")
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("NsdDiscovery", "Discovery failed to start: $errorCode")
                discoveryListener = null
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                Log.e("NsdDiscovery", "Discovery failed to stop: $errorCode")
            }
        }
        discoveryListener = listener
        try {
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        } catch (e: Exception) {
            Log.e("NsdDiscovery", "Could not start discovery: ${e.message}")
            discoveryListener = null
        }
    }

    fun stopDiscovery() {
        val listener = discoveryListener ?: return
        discoveryListener = null
        try {
            nsdManager.stopServiceDiscovery(listener)
        } catch (e: Exception) {
            Log.w("NsdDiscovery", "Could not stop discovery: ${e.message}")
        }
    }

    fun restartDiscovery() {
        stopDiscovery()
        startDiscovery()
    }

    private fun resolveListener() = object : NsdManager.ResolveListener {
        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
            @Suppress("DEPRECATION")
            val host = serviceInfo.host?.hostAddress ?: return
            Log.d("NsdDiscovery", "Resolved Mac at $host:${serviceInfo.port}")
            onServiceResolved(host, serviceInfo.port)
        }

        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
            Log.w("NsdDiscovery", "Resolve failed for ${serviceInfo.serviceName}: $errorCode")
        }
    }
}
