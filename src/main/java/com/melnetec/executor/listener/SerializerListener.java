package com.melnetec.executor.listener;

/**
 * SerializerListener接口定义了序列化和反序列化的方法。
 */
public interface SerializerListener {

  /**
   * 序列化方法。
   * @param params 对象数组
   * @return 序列化后的字符串
   */
  String serializer(Object[] params);

  /**
   * 反序列化方法。
   * @param data 字符串数据
   * @return 反序列化后的对象数组
   */
  Object[] deserializer(String data);

}
