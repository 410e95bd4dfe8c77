-- Source of src/main/assets/vin/vpic.lite.db, the offline VIN database that
-- zenvolor.vin.CorgiOfflineVinDecoder reads. Only the tables and columns its queries
-- read, with a few makes. Rebuild with:
--   rm -f src/main/assets/vin/vpic.lite.db
--   sqlite3 src/main/assets/vin/vpic.lite.db < src/main/assets-src/vin/vpic.lite.sql

CREATE TABLE Country (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Manufacturer (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE VehicleType (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Make (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Model (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Make_Model (Id INTEGER PRIMARY KEY, MakeId INTEGER NOT NULL, ModelId INTEGER NOT NULL);
CREATE TABLE BodyStyle (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE FuelType (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE DriveType (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Wmi (
    Id INTEGER PRIMARY KEY,
    Wmi TEXT NOT NULL,
    ManufacturerId INTEGER,
    CountryId INTEGER,
    VehicleTypeId INTEGER,
    CreatedOn TEXT
);
CREATE TABLE Wmi_Make (WmiId INTEGER NOT NULL, MakeId INTEGER NOT NULL);
CREATE TABLE VinSchema (Id INTEGER PRIMARY KEY, Name TEXT NOT NULL);
CREATE TABLE Wmi_VinSchema (
    Id INTEGER PRIMARY KEY,
    WmiId INTEGER NOT NULL,
    VinSchemaId INTEGER NOT NULL,
    YearFrom INTEGER NOT NULL,
    YearTo INTEGER
);
CREATE TABLE Element (
    Id INTEGER PRIMARY KEY,
    Name TEXT NOT NULL,
    Code TEXT,
    GroupName TEXT,
    Description TEXT,
    LookupTable TEXT,
    weight REAL
);
CREATE TABLE Pattern (
    Id INTEGER PRIMARY KEY,
    VinSchemaId INTEGER NOT NULL,
    Keys TEXT NOT NULL,
    ElementId INTEGER NOT NULL,
    AttributeId TEXT NOT NULL
);
CREATE INDEX idx_wmi_wmi ON Wmi(Wmi);

INSERT INTO Country VALUES (1, 'UNITED STATES'), (2, 'JAPAN'), (3, 'CANADA');
INSERT INTO Manufacturer VALUES
    (1, 'FORD MOTOR COMPANY, USA'),
    (2, 'TOYOTA MOTOR CORPORATION'),
    (3, 'HONDA OF AMERICA MFG., INC.'),
    (4, 'GENERAL MOTORS LLC');
INSERT INTO VehicleType VALUES (2, 'PASSENGER CAR'), (3, 'TRUCK'), (7, 'MULTIPURPOSE PASSENGER VEHICLE (MPV)');
INSERT INTO Make VALUES (460, 'FORD'), (448, 'TOYOTA'), (474, 'HONDA'), (467, 'CHEVROLET');
INSERT INTO Model VALUES
    (1801, 'F-150'), (1776, 'Focus'), (2050, 'Prius'), (1863, 'Civic'), (1832, 'Malibu');
INSERT INTO Make_Model VALUES
    (1, 460, 1801), (2, 460, 1776), (3, 448, 2050), (4, 474, 1863), (5, 467, 1832);
INSERT INTO BodyStyle VALUES
    (60, 'Pickup'), (13, 'Sedan/Saloon'), (5, 'Hatchback/Liftback/Notchback');
INSERT INTO FuelType VALUES (4, 'Gasoline'), (2, 'Electric');
INSERT INTO DriveType VALUES (1, 'FWD/Front-Wheel Drive'), (2, '4WD/4-Wheel Drive/4x4');

INSERT INTO Wmi VALUES
    (1, '1FT', 1, 1, 3, '2015-01-01'),
    (2, '1FA', 1, 1, 2, '2015-01-01'),
    (3, 'JTD', 2, 2, 2, '2015-01-01'),
    (4, '1HG', 3, 1, 2, '2015-01-01'),
    (5, '1G1', 4, 1, 2, '2015-01-01');
INSERT INTO Wmi_Make VALUES (1, 460), (2, 460), (3, 448), (4, 474), (5, 467);

INSERT INTO VinSchema VALUES
    (101, 'Ford F-150 2015-2020'),
    (102, 'Ford Focus 2012-2018'),
    (103, 'Toyota Prius 2010-2015'),
    (104, 'Honda Civic 2016-2021'),
    (105, 'Chevrolet Malibu 2016 on');
INSERT INTO Wmi_VinSchema VALUES
    (1, 1, 101, 2015, 2020),
    (2, 2, 102, 2012, 2018),
    (3, 3, 103, 2010, 2015),
    (4, 4, 104, 2016, 2021),
    (5, 5, 105, 2016, NULL);

INSERT INTO Element VALUES
    (26, 'Make', 'MK', 'Vehicle', NULL, 'Make', 90),
    (28, 'Model', 'MN', 'Vehicle', NULL, 'Model', 100),
    (5, 'Body Class', 'BC', 'Exterior / Body', NULL, 'BodyStyle', 60),
    (24, 'Fuel Type - Primary', 'FTP', 'Engine', NULL, 'FuelType', 50),
    (66, 'Fuel Type - Secondary', 'FTS', 'Engine', NULL, 'FuelType', 40),
    (13, 'Displacement (L)', 'DL', 'Engine', NULL, NULL, 50),
    (9, 'Engine Number of Cylinders', 'CY', 'Engine', NULL, NULL, 50),
    (15, 'Drive Type', 'DT', 'Mechanical / Drivetrain', NULL, 'DriveType', 40),
    (31, 'Plant City', 'PC', 'Plant', NULL, NULL, 20);

-- Keys are matched from VIN position 4 (index 3); '*' stands for any one character.
-- Keys with '|' match the plant code at VIN position 11 (index 10) against the character
-- after the '|' that follows the first.
INSERT INTO Pattern (VinSchemaId, Keys, ElementId, AttributeId) VALUES
    (101, 'EW1E', 28, '1801'),
    (101, 'EW1E', 5, '60'),
    (101, 'EW1E', 15, '2'),
    (101, '****F', 13, '5.0'),
    (101, '****F', 9, '8'),
    (101, '****F', 24, '4'),
    (101, '*****|*F', 31, 'DEARBORN'),
    (102, 'DP3K', 28, '1776'),
    (102, 'DP3K', 5, '13'),
    (102, 'DP3K', 15, '1'),
    (102, '***2', 13, '2.0'),
    (102, '***2', 9, '4'),
    (102, '***2', 24, '4'),
    (103, 'KN3DU', 28, '2050'),
    (103, 'KN3DU', 5, '5'),
    (103, 'KN3DU', 15, '1'),
    (103, 'KN3DU', 13, '1.8'),
    (103, 'KN3DU', 9, '4'),
    (103, 'KN3DU', 24, '4'),
    (103, 'KN3DU', 66, '2'),
    (104, 'FC2F', 28, '1863'),
    (104, 'FC2F', 5, '13'),
    (104, 'FC2F', 15, '1'),
    (104, 'FC2F', 13, '2.0'),
    (104, 'FC2F', 9, '4'),
    (104, 'FC2F', 24, '4'),
    (105, 'ZD5ST', 28, '1832'),
    (105, 'ZD5ST', 5, '13'),
    (105, 'ZD5ST', 15, '1'),
    (105, 'ZD5ST', 13, '1.5'),
    (105, 'ZD5ST', 9, '4'),
    (105, 'ZD5ST', 24, '4');
