package com.ixtafen.common.service.exception.impl;

import com.ixtafen.common.service.exception.ExceptionMessageConverter;
import com.ixtafen.common.web.Message;

public class ExceptionMessageConverterImpl implements ExceptionMessageConverter {
    /**
     * 异常转换默认实现, 返回common.message.error 消息
     *
     * @param throwable
     * @return
     */
    @Override
    public Message throwable2Message(Throwable throwable) {
        return Message.error("common.message.error");
    }

    /**
     * <p> jdk异常转换默认实现
     * 一般情况ExceptionMessageConverter重载该方法到Properties配置文件中获取配置的消息
     * <p>
     * <p> 若使用默认{@link ExceptionMessageConverterImpl} 返回common.message.error 消息</>
     *
     * @param exceptionName
     * @return
     */
    @Override
    public Message errorName2Message(String exceptionName) {
        return Message.error("common.message.error");
    }
}
