/*
 * Starts the Spring Boot application. It registers every MyBatis mapper under com.yh.dl, enables
 * @Async dispatch and supplies one MyBatis-Plus interceptor bean.
 */
package com.yh.dl;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@MapperScan(basePackages = "com.yh.dl")
@EnableAsync
public class DlApplication {
	public static void main(String[] args) {
		SpringApplication.run(DlApplication.class, args);
	}

	@Bean
	public MybatisPlusInterceptor mybatisPlusInterceptor() {
		MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
		// Without the pagination inner interceptor, MyBatis-Plus page queries would be neither
		// limited nor counted; MARIADB selects the LIMIT dialect used.
		interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
		return interceptor;
	}
}
