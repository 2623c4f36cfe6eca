package com.ixtafen.common.service.validator;

import java.awt.image.BufferedImage;

/**
 * 类名：CaptchaService.java
 *
 * 功能：验证码service接口
 *
 */
public interface CaptchaService {
    /**
     * 验证码
     *
     * @param captchaId   验证码cacheId
     *
     * @return imageBuf 验证图片的缓冲对象。
     */
     BufferedImage buildImage(String captchaId);

    /**
     * 是否验证码输入正确。
     *
     * @param captchaId  验证码cacheId
     * @param captcha 验证码。
     * @return
     */
    boolean isValid(String captchaId,String captcha);

    String getCaptchaId();

}
