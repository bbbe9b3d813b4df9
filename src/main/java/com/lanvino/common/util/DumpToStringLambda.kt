/*
 * Walks an object graph and appends one line per leaf value to the shared StringBuilder. It
 * recurses through iterables and arrays, and for any other type it recurses through the instance's
 * own non-static fields, read by reflection. The depth is carried in level.
 */
package com.lanvino.common.util

import java.lang.reflect.Modifier

internal class DumpToStringLambda(private val stringBuilder: StringBuilder) : kotlin.Function2<Any?, Int, Unit> {

    override fun invoke(obj: Any?, level: Int) {
        // Levels 0 to 7 are printed. A call at level 8 writes a marker line instead of recursing,
        // which also stops cycles between objects.
        if (level > 7) {
            stringBuilder.append("level too deep")
            stringBuilder.appendLine()
            return
        }
        when (obj) {
            null -> {
                stringBuilder.append("(null)")
                stringBuilder.appendLine()
            }
            is String -> {
                stringBuilder.append(obj)
                stringBuilder.appendLine()
            }
            else -> if (obj.javaClass.isPrimitive) {
                stringBuilder.append(obj)
                stringBuilder.appendLine()
            } else when (obj) {
                is Int -> {
                    stringBuilder.append(obj)
                    stringBuilder.appendLine()
                }
                is Boolean -> {
                    stringBuilder.append(obj)
                    stringBuilder.appendLine()
                }
                is Double -> {
                    stringBuilder.append(obj)
                    stringBuilder.appendLine()
                }
                is Long -> {
                    stringBuilder.append(obj)
                    stringBuilder.appendLine()
                }
                is Iterable<*> -> {
                    obj.forEach {
                        invoke(it, level + 1)
                    }
                }
                is List<*> -> obj.forEach {
                    invoke(it, level + 1)
                }
                is Array<*> -> obj.forEach {
                    invoke(it, level + 1)
                }
                is IntArray -> obj.forEach {
                    invoke(it, level + 1)
                }
                else -> {
                    // A line break comes first, so each field starts on a new line after the
                    // parent's "name: " prefix.
                    stringBuilder.appendLine()
                    // Only fields declared by the object's own class are listed, not inherited
                    // ones.
                    obj::class.java.declaredFields.forEach {
                        if (!Modifier.isStatic(it.modifiers)) {
                            // Adds two spaces per level. For example, level 1 maps 1..2 to two
                            // spaces, and level 0 gives the empty range 1..0, so no indent.
                            stringBuilder.append((1..level * 2).map { " " }.joinToString(""))
                            stringBuilder.append(it.name.padEnd(12))
                            stringBuilder.append(": ")
                            // Private fields need access turned on before get can read them.
                            it.isAccessible = true
                            val value = it.get(obj)
                            invoke(value, level + 1)
                        }
                    }
                }
            }
        }
    }
}
