/*
 * Declares the three steps of a calculation: preparing, processing and returning data.
 */
package kd.sit.sitcs.business.sinsur.cal.service;

/**
 * 计算步骤：准备数据、处理数据、返回数据
 */
public interface ICalService {

    void prepareData();

    void dealData();

    void returnData();
}
