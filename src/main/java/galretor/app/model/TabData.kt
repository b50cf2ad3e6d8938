/*
 * Builds one TabSections per sport entry; each has a name-only Tab and one filtered Tab for every
 * status entry.
 */
package galretor.app.model

data class TabData(
        val sport: List<NameValue>?,
        val status: List<NameValue>?)
{
    fun getLocalTabSections(): List<TabSections> {
        // A null sport list yields an empty list, and a null status list leaves sections null;
        // each Filter takes the sport value and the status value.
        return sport?.map { sport ->
            TabSections(
                    Tab(sport.name, null),
                    status?.map { status ->
                        Tab(status.name, Filter(sport.value, status.value))
                    }
            )
        } ?: arrayListOf() }
}
