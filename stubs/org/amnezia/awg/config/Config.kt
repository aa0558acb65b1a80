// Stand-in for AmneziaWG's Config: parses wg-quick text ([Interface] and [Peer] sections of
// Key = Value lines, AmneziaWG's extra interface keys included) and throws on text that is no
// valid config.
package org.amnezia.awg.config

import java.io.InputStream

class Config private constructor() {
  companion object {
    @JvmStatic
    fun parse(stream: InputStream): Config {
      var current: MutableMap<String, MutableList<String>>? = null
      var interfaceSection: MutableMap<String, MutableList<String>>? = null
      val peers = mutableListOf<Map<String, List<String>>>()
      stream.bufferedReader().forEachLine { raw ->
        val line = raw.substringBefore('#').trim()
        if (line.isEmpty()) return@forEachLine
        when {
          line.equals("[Interface]", ignoreCase = true) -> {
            if (interfaceSection != null) throw IllegalArgumentException("Duplicate [Interface]")
            current = mutableMapOf()
            interfaceSection = current
          }
          line.equals("[Peer]", ignoreCase = true) -> current = mutableMapOf<String, MutableList<String>>().also { peers.add(it) }
          line.startsWith("[") -> throw IllegalArgumentException("Unknown section $line")
          else -> {
            val section = current ?: throw IllegalArgumentException("Line outside a section: $line")
            val key = line.substringBefore('=', "").trim()
            val value = line.substringAfter('=', "").trim()
            if (key.isEmpty() || value.isEmpty()) throw IllegalArgumentException("Not a Key = Value line: $line")
            section.getOrPut(key.lowercase()) { mutableListOf() }.add(value)
          }
        }
      }
      val parsedInterface = interfaceSection ?: throw IllegalArgumentException("No [Interface] section")
      if (parsedInterface["privatekey"] == null) throw IllegalArgumentException("[Interface] has no PrivateKey")
      if (peers.any { it["publickey"] == null }) throw IllegalArgumentException("[Peer] has no PublicKey")
      // Returns a Config that holds none of the parsed values and checks only that PrivateKey and
      // each PublicKey are present, whereas the library's parser also validates keys and
      // addresses, rejects unknown keys and throws BadConfigException.
      return Config()
    }
  }
}
