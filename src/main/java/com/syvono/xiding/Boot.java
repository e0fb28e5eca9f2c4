/*
 * Starts the Spring Boot application with JPA auditing on and component scanning rooted at
 * com.syvono, and provides a QueryDSL query factory to the rest of the program.
 */
package com.syvono.xiding;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

@EnableJpaAuditing // 启用JPA审计
@SpringBootApplication(scanBasePackages = "com.syvono")
public class Boot {
    public static void main(String... args) {
        SpringApplication.run(Boot.class, args);
    }

    /**
     * Wraps the container's EntityManager so injected code can build and run Q-type queries.
     */
    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager){
        return new JPAQueryFactory(entityManager);
    }
}
