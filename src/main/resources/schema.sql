CREATE TABLE IF NOT EXISTS music_download (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uid INT,
    name VARCHAR(255),
    url VARCHAR(1024),
    service_type VARCHAR(32),
    number INT,
    schedule INT,
    points INT,
    state VARCHAR(32),
    service_id INT,
    file_name VARCHAR(255),
    start_time DATETIME,
    expiration_time DATETIME
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255) UNIQUE,
    credit INT NOT NULL DEFAULT 0,
    group_users BIGINT NOT NULL DEFAULT 2
) DEFAULT CHARSET = utf8mb4;
CREATE TABLE IF NOT EXISTS payments (
    id BIGINT PRIMARY KEY,
    updated_at DATETIME,
    status INT,
    product_type INT
);
