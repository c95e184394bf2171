-- Tables of the stand-ins in stubs/ for other products' services (metadata, attachments).
CREATE TABLE IF NOT EXISTS md_class (
    id BIGINT PRIMARY KEY,
    parent_id BIGINT,
    entity_name VARCHAR(100),
    display_name VARCHAR(100),
    table_name VARCHAR(100),
    main_attribute_field VARCHAR(100)
);
CREATE TABLE IF NOT EXISTS md_attribute (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    class_id BIGINT NOT NULL,
    attribute_name VARCHAR(100),
    column_name VARCHAR(100),
    display_name VARCHAR(100),
    data_type VARCHAR(30),
    refer_code VARCHAR(100),
    foreign_key_flag TINYINT(1) DEFAULT 0
);
CREATE TABLE IF NOT EXISTS md_refer (
    ref_code VARCHAR(100) PRIMARY KEY,
    database_name VARCHAR(100),
    table_name VARCHAR(100),
    parameter VARCHAR(500)
);
CREATE TABLE IF NOT EXISTS attachment (
    id BIGINT PRIMARY KEY,
    source_id BIGINT,
    bill_type_code VARCHAR(100),
    source_type VARCHAR(100),
    file_name VARCHAR(255),
    create_user_code VARCHAR(100),
    create_user_name VARCHAR(100),
    tenant_id BIGINT
);
