// Stand-in for BadConfigException of the WireGuard Android library (no registry here serves it).
package com.wireguard.config

class BadConfigException(message: String) : Exception(message)
