package com.lorlalio.framework.skeleton;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * The skeleton service: the framework's parts and the stand-ins in stubs/, under com.lorlalio.
 */
@SpringBootApplication(scanBasePackages = "com.lorlalio")
public class SkeletonApplication {

    public static void main(String[] args) {
        SpringApplication.run(SkeletonApplication.class, args);
    }
}
