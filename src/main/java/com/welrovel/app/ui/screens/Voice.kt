package com.welrovel.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccessTime
import androidx.compose.material.icons.rounded.Bedtime
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.VolumeUp
import com.welrovel.app.data.VoiceSlot
import com.welrovel.app.i18n.I18n

// Display table that pairs each VoiceSlot with its title, subtitle, icon and sample lines.
private val slotUi: Map<VoiceSlot, SlotUi> = mapOf(
    VoiceSlot.ADVANCE to SlotUi(
        I18n.t("提前提醒"), I18n.t("剩余 10 / 5 / 1 分钟"), Icons.Rounded.AccessTime,
        listOf(
            I18n.t("宝贝，还有 10 分钟就到时间啦，我们把这一局打完就收起来。"),
            I18n.t("再玩一会儿就该休息咯，先想好待会儿要做什么。"),
            I18n.t("时间快到了，准备一下和小平板说再见吧。"),
        ),
    ),
    VoiceSlot.TIME_UP to SlotUi(
        I18n.t("时间到"), I18n.t("时长用完、锁定页出现"), Icons.Rounded.VolumeUp,
        listOf(
            I18n.t("儿子，今天看平板的时间用完啦，该好好学习咯。"),
            I18n.t("宝贝，时间到啦，我们一起去看看书吧。"),
            I18n.t("说好的时间到啦，平板先休息，明天再玩。"),
        ),
    ),
    VoiceSlot.BEDTIME to SlotUi(
        I18n.t("睡觉时间"), I18n.t("进入睡觉时段"), Icons.Rounded.Bedtime,
        listOf(
            I18n.t("该睡觉啦，明天再玩，晚安。"),
            I18n.t("已经不早啦，把平板放好，我们去睡觉。"),
            I18n.t("晚安宝贝，今天表现很棒，明天见。"),
        ),
    ),
    VoiceSlot.APP_LIMIT to SlotUi(
        I18n.t("应用限额"), I18n.t("单个应用达到上限"), Icons.Rounded.GridView,
        listOf(
            I18n.t("抖音时间到啦，说好只玩一会儿的。"),
            I18n.t("这个应用今天的时间用完了，换个事情做吧。"),
            I18n.t("到限额啦，我们一起去外面走走。"),
        ),
    ),
)
