package com.veldavan.face.config;

/**
 * 上传地址的选择: 默认按域名, 或直连主 IP / 备用 IP
 */
public enum OssDomain {
    DOMAIN,
    MAIN_IP,
    BACKUP_IP
}
