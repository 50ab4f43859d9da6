-- Sample rows for trying the app against the SQL Server stand-in (stubs/java/stubs/SqlServer.java),
-- which is for local runs and tests only, not the real server. Load after src/main/sql/golfville.sql.

-- login: userid, password, tower, flatno, loginrole, mobile, email, tenant_mobile, address, name, tenant_email
INSERT INTO login VALUES ('resident1', 'pass1', 'A', '101', 1, '9876543210', 'resident1@example.com', '', 'Tower A, Flat 101', 'Asha Resident', '');
INSERT INTO login VALUES ('guard1', 'pass2', '', '', 2, '9876543211', 'guard1@example.com', '', 'Main gate', 'Gopal Guard', '');
INSERT INTO login VALUES ('team1', 'pass3', '', '', 3, '9876543212', 'team1@example.org', '', 'Maintenance office', 'Meena Maintenance', '');

INSERT INTO parkingdetails VALUES ('101', 'P-12');

INSERT INTO staffmember VALUES (1, 'Estate Manager', 'Ravi Kumar', '9876500001');
INSERT INTO staffmember VALUES (2, 'Electrician', 'Suresh Patil', '9876500002');
INSERT INTO staffmember VALUES (3, 'Plumber', 'Imran Shaikh', '9876500003');

INSERT INTO agency VALUES (1, 'Fire Brigade', '0201234567');
INSERT INTO agency VALUES (2, 'Ambulance', '0201234568');
INSERT INTO agency VALUES (3, 'Police Station', '0201234569');
