/*
 * Standard Spring Boot entry point; the component scan from this package picks up DemoController.
 */
package com.calnelor.autoscan.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 示例宿主应用：starter经spring.factories自动装载。
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
