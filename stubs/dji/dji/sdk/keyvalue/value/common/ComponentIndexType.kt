// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.sdk.keyvalue.value.common

enum class ComponentIndexType { LEFT_OR_MAIN }
