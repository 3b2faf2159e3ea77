/*
 * Exposes the SDK version string as a public compile-time constant.
 */
package app.pritatix.sdk

const val SDK_VERSION = "1.1.5"
