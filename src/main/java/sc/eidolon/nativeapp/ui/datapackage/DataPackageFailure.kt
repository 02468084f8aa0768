/*
 * An exception type that carries a short failure code as its message.
 */
package sc.eidolon.nativeapp.ui.datapackage

class DataPackageFailure(val code: String) : Exception(code)
