/*
 * Three noun gender values, with both a case of its own.
 */
package xyz.brinotro.ouimot.core

enum class NounGender {
    masculine, feminine, both
}
