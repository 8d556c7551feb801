package com.example.myvpn

/** What the VPN service is doing; FALLBACK_* mean the node is unreachable. */
enum class VpnStatus { DISCONNECTED, CONNECTING, CONNECTED_PROXY, FALLBACK_DIRECT, FALLBACK_BLOCKED }
