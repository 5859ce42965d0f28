// Stand-in for the JniExport marker of the app's Rust/JNI bridge (not served by any registry here):
// it marks the functions that the UI core calls through JNI.
package annotations

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class JniExport
