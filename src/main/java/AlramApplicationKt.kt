/*
 * JVM entry point: JvmName sets the class that holds main, which runs one AlramApplication.
 */
@file:JvmName("AlramApplicationKt")

fun main(){
    AlramApplication().run()
}
