/*
 * Holds a reward: nullable Int id and four nullable Strings, default null.
 */
package com.torvomex.nuevoyo.models

data class Reward(var id: Int? = null,
        var udid: String? = null,
        var cardnumber: String? = null,
        var rewarddesc: String? = null,
        var rewardcontent: String? = null)
