-- CrashTool database: the tables of both data layers (004 crashtoolDb and the 001 uploader copy).
-- Columns used by one layer only are nullable. Load into an empty database:
--   mysql -h 127.0.0.1 -u root crashtool < crashtool.sql

CREATE TABLE organization (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE
);

CREATE TABLE mainline (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    buildbotVersion VARCHAR(255) NOT NULL,
    defaultMainline BOOLEAN NOT NULL DEFAULT FALSE,
    organizationId BIGINT,
    UNIQUE (buildbotVersion, organizationId)
);

CREATE TABLE variant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255) NOT NULL UNIQUE,
    defaultVariant BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE variant_in_fingerprint (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    variantId BIGINT NOT NULL
);

CREATE TABLE label (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    labelType VARCHAR(255) NOT NULL,
    label VARCHAR(255) NOT NULL,
    UNIQUE (labelType, label)
);

CREATE TABLE modem_variant (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    defaultModemVariant BOOLEAN NOT NULL DEFAULT FALSE
);

CREATE TABLE modem_variant_in_roswconfinfo (
    name VARCHAR(255) NOT NULL PRIMARY KEY,
    modemVariantId BIGINT NOT NULL
);

CREATE TABLE modem (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    releaseDate DATETIME,
    releaseType VARCHAR(255),
    modemVariantId BIGINT,
    UNIQUE (name, modemVariantId)
);

CREATE TABLE build (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    buildId VARCHAR(255),
    name VARCHAR(255),
    date DATETIME,
    fingerPrint VARCHAR(255),
    kernelVersion VARCHAR(255),
    buildUserHostname VARCHAR(255),
    modemVersion VARCHAR(255),
    ifwiVersion VARCHAR(255),
    iafwVersion VARCHAR(255),
    scufwVersion VARCHAR(255),
    punitVersion VARCHAR(255),
    valhooksVersion VARCHAR(255),
    biosVersion VARCHAR(255),
    gopVersion VARCHAR(255),
    secVersion VARCHAR(255),
    mrcVersion VARCHAR(255),
    uCodeVersion VARCHAR(255),
    pmcVersion VARCHAR(255),
    chaabiVersion VARCHAR(255),
    cseVersion VARCHAR(255),
    ia32Version VARCHAR(255),
    ishVersion VARCHAR(255),
    miaVersion VARCHAR(255),
    modemExtVersion VARCHAR(255),
    pmicVersion VARCHAR(255),
    pmicNvmVersion VARCHAR(255),
    roSwconfInfoBattery VARCHAR(255),
    roSwconfInfoTelephony VARCHAR(255),
    scubsVersion VARCHAR(255),
    uniqueKey VARCHAR(255),
    uniqueKeyFull VARCHAR(255),
    uniqueKeyGenerationMethod VARCHAR(255),
    uniqueKeyComponents TEXT,
    ingredientsJson TEXT,
    type VARCHAR(255),
    mainlineId BIGINT,
    variant VARCHAR(255),
    modemId BIGINT,
    modemExtId BIGINT,
    -- compared by the 001 lookup of builds without ingredients but never written: '' matches its cleaned values
    targetProduct VARCHAR(255) DEFAULT '',
    targetProductScalability VARCHAR(255) DEFAULT '',
    projectConfigName VARCHAR(255) DEFAULT ''
);

CREATE TABLE device (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    deviceId VARCHAR(255) NOT NULL UNIQUE,
    hwTypeId BIGINT,
    imei VARCHAR(255),
    ssn VARCHAR(255),
    gcmToken VARCHAR(255),
    spid VARCHAR(255),
    owner VARCHAR(255),
    tag VARCHAR(255),
    sku VARCHAR(255),
    spidVendor INT,
    spidManufacturer INT,
    spidCustomer INT,
    spidProductLine INT,
    spidHardware INT,
    spidPlatformFamily INT,
    spidPlatformType INT,
    lastUsedBuildId BIGINT,
    lastUpdatedDate DATETIME
);

CREATE TABLE uptime (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    buildId BIGINT NOT NULL,
    deviceId BIGINT NOT NULL,
    uptimeReboot BIGINT NOT NULL DEFAULT 0,
    uptimeOther BIGINT NOT NULL DEFAULT 0,
    UNIQUE (buildId, deviceId)
);

CREATE TABLE bug (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    bugId INT NOT NULL UNIQUE,
    plateform VARCHAR(255),
    version VARCHAR(255),
    status VARCHAR(255),
    priority VARCHAR(255),
    severity VARCHAR(255),
    frequency VARCHAR(255),
    lastChangeDate DATETIME
);

CREATE TABLE crashtype (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    event VARCHAR(255),
    type VARCHAR(255),
    data0 TEXT,
    data1 TEXT,
    data2 TEXT,
    variantId BIGINT,
    bugzillaId BIGINT,
    bugId BIGINT,
    -- old layout, read by the AddVariantToCrashtype upgrade
    bugzillaVariant VARCHAR(255),
    bugzillaMainLine VARCHAR(255),
    bugzillaStatus VARCHAR(255),
    bugzillaPriority VARCHAR(255),
    bugzillaSeverity VARCHAR(255),
    bugzillaFrequency VARCHAR(255),
    bugzillaLastChangeDate DATETIME
);

CREATE TABLE event (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    eventId VARCHAR(255) NOT NULL UNIQUE,
    event VARCHAR(255),
    type VARCHAR(255),
    data0 TEXT,
    data1 TEXT,
    data2 TEXT,
    data3 TEXT,
    data4 TEXT,
    data5 TEXT,
    date DATETIME,
    buildId BIGINT,
    deviceId BIGINT,
    uptimeId BIGINT,
    crashtypeId BIGINT,
    modemId BIGINT,
    uptime BIGINT,
    testId VARCHAR(255),
    origin VARCHAR(255),
    insertedEventDate DATETIME,
    rowId BIGINT,
    pdStatus VARCHAR(255),
    logFile TEXT,
    insertedFileDate DATETIME,
    fileOrigin VARCHAR(255),
    rejected BOOLEAN DEFAULT FALSE
);

-- reference rows the code needs before the first event is saved
INSERT INTO organization (id, name) VALUES (1, 'ACME Corp'), (2, 'mcg');
INSERT INTO mainline (id, buildbotVersion, defaultMainline, organizationId) VALUES (1, 'unknown', TRUE, 1), (2, 'unknown', TRUE, 2);
INSERT INTO variant (id, name, defaultVariant) VALUES (1, 'unknown', TRUE);
INSERT INTO modem_variant (id, defaultModemVariant) VALUES (1, TRUE);
INSERT INTO label (labelType, label) VALUES ('hwType', 'other');
