package com.cd.hhj

/**
 * OSS 临时鉴权信息 (STS)，由应用自己的服务器下发。
 */
data class OSSBasicInfo(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String
)
