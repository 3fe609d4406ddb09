// Stand-in for DJI Pilot 2 and its SDK (not served by any registry): only what this app calls.
package dji.sdk.keyvalue.value.product

/** The aircraft linked to the remote controller. */
enum class ProductType { UNKNOWN, DJI_MINI_4_PRO, DJI_MATRICE_4_SERIES }
