/*
 * Holds one parsed result: title, optional date and time, priority, assignee and client.
 */
package asia.systemx.team

data class Parsed(
    val title: String,
    val date: String?,
    val time: String?,
    val priority: Int,
    val assignee: Person?,
    val assigneeRaw: String?,
    val client: String?,
)
