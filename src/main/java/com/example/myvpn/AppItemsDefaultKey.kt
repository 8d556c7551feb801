/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.myvpn

object AppItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? {
        return null
    }
}
