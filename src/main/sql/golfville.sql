-- Golfville database schema (T-SQL for Microsoft SQL Server).
-- Column order matters: the app reads columns by position (select * ... rs.getString(n)).

CREATE TABLE login (
    userid        nvarchar(50)  NOT NULL PRIMARY KEY,
    password      nvarchar(50)  NOT NULL,
    tower         nvarchar(10),
    flatno        nvarchar(20),
    loginrole     int           NOT NULL,  -- 1 resident, 2 security guard, 3 maintenance team
    mobile        nvarchar(15),
    email         nvarchar(100),
    tenant_mobile nvarchar(15),
    address       nvarchar(200),
    name          nvarchar(100),
    tenant_email  nvarchar(100)
);

CREATE TABLE new_complaint1 (
    complaint_id      int           NOT NULL PRIMARY KEY,
    complaint_type    nvarchar(50),
    complaint_desc    nvarchar(1000),
    complaint_date    datetime,
    complaint_by      nvarchar(20),   -- flat no
    status            nvarchar(20),
    closure_date      datetime,
    happycode         int,
    solution          nvarchar(1000),
    complaint_subtype nvarchar(50)
);

CREATE TABLE allcomments (
    complaint_id int,
    allcomments  nvarchar(1000),
    commentdate  datetime,
    commentby    nvarchar(50)
);

CREATE TABLE daily_cleaning (
    tower   nvarchar(10),
    flatno  nvarchar(20),
    [date]  datetime,
    userid  nvarchar(50),
    status  nvarchar(20),
    remarks nvarchar(500)
);

CREATE TABLE maid2 (
    maid_id  int,
    name     nvarchar(100),
    address  nvarchar(200),
    flatno   nvarchar(20),
    [date]   datetime,
    mobile   nvarchar(15),
    exitdate datetime
);

CREATE TABLE maidrepeated2 (
    maid_id int,
    name    nvarchar(100),
    address nvarchar(200),
    flatno  nvarchar(20),
    [date]  datetime,
    mobile  nvarchar(15)
);

CREATE TABLE maidnotification (
    flatno nvarchar(20),
    maidno nvarchar(20),
    maid2  nvarchar(20)
);

CREATE TABLE visitormanagement (
    name         nvarchar(100),
    address      nvarchar(200),
    flatno       nvarchar(20),
    purpose      nvarchar(200),
    [date]       datetime,
    mobile       nvarchar(15),
    carparkingno nvarchar(20),
    exitdate     datetime,
    parkingno    nvarchar(20)
);

CREATE TABLE visitorrepeated (
    name         nvarchar(100),
    address      nvarchar(200),
    flatno       nvarchar(20),
    purpose      nvarchar(200),
    [date]       datetime,
    mobile       nvarchar(15),
    carparkingno nvarchar(20)
);

CREATE TABLE parkingdetails (
    flatno    nvarchar(20),
    parkingno nvarchar(20)
);

CREATE TABLE staffmember (
    staff_id     int,
    staff_role   nvarchar(50),
    staff_name   nvarchar(100),
    staff_mobile nvarchar(15)
);

CREATE TABLE agency (
    agency_id    int,
    agency_name  nvarchar(100),
    agency_phone nvarchar(15)
);
