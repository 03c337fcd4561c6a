/*
 * Value type holding an integer id and two strings, name and first.
 */
package asia.systemx.team

data class Person(val id: Int, val name: String, val first: String)
