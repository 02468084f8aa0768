/*
 * Three states a photo's status can take: Pending, Ready or Failed.
 */
package sc.eidolon.nativeapp.model

enum class PhotoStatus { Pending, Ready, Failed }
