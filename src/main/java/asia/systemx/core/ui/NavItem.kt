package asia.systemx.core.ui

/** One bottom-nav destination: screen id, icon name, label and an unread count (0 = no badge). */
data class NavItem(val id: String, val icon: String, val label: String, val count: Int = 0)
