package com.ixtafen.common.service.exception;

import com.ixtafen.common.web.Message;

public interface ExceptionMessageConverter {
    /**
     * 异常转换
     *
     * @param throwable
     * @return
     */
    Message throwable2Message(Throwable throwable);

    /**
     * <p> jdk异常转换,可结合property类配置jdk异常
     * 一般情况ExceptionMessageConverter重载该方法到Properties配置文件中获取配置的消息
     * <p>
     * <p> 若使用默认ExceptionMessageConverterImpl 返回common.message.error 消息</>
     *
     * @param exceptionName 异常类名(对应配置的property key)
     * @return
     */
    Message errorName2Message(String exceptionName);
}
