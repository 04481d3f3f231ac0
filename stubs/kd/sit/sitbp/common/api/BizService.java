// Stand-in for the base platform's (sitbp) named service interface, looked up by name through BizServiceFactory.
package kd.sit.sitbp.common.api;

public interface BizService {

    String name();
}
