// Stand-in for GrowingIO (com.growingio.android.sdk.instrumentation.Instrumented): marks instrumented methods.
package com.growingio.android.sdk.instrumentation

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.BINARY)
annotation class Instrumented
