package com.welrovel.app.data

/** 限制方式：按总时长或按场次。 */
enum class LimitMode { TOTAL, SESSIONS }
