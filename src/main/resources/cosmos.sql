CREATE DATABASE IF NOT EXISTS cosmos;
USE cosmos;
CREATE TABLE IF NOT EXISTS accounts (
    id INT AUTO_INCREMENT PRIMARY KEY,
    login_name VARCHAR(64),
    password VARCHAR(64),
    first_name VARCHAR(64),
    last_name VARCHAR(64),
    SSN VARCHAR(16),
    active BOOLEAN
);
CREATE TABLE IF NOT EXISTS login_state (login_name VARCHAR(64));
