package com.yh.dl;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@MapperScan(basePackages = "com.yh.dl")
@EnableAsync
public class DlApplication {
	public static void main(String[] args) {
		SpringApplication.run(DlApplication.class, args);
	}
}
