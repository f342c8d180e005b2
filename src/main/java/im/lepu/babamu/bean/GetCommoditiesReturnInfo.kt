/*
 * Pairs a Long balance that defaults to zero with a Commoditiy list.
 */
package im.lepu.babamu.bean

data class GetCommoditiesReturnInfo(
        var babaCurrencyBalance: Long = 0,
        var commodities : List<Commoditiy>
)
