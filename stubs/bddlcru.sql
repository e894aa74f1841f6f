-- Stand-in for the BDDLCRU tables of the production data lake and for the upstream policy data, which can't be
-- had here: a few sample rows with the columns the two jobs read. Run it with stubs/SparkSqlFile (see README);
-- it starts again from an empty BDDLCRU each time.
DROP DATABASE IF EXISTS BDDLCRU CASCADE;
CREATE DATABASE BDDLCRU;

-- PolicyDynamicColumns: policy keys with their product and relation; CAMPO01..03 are the fields NOCAMPFI names
CREATE TABLE BDDLCRU.KCIM16T (CDNUMPOL string, CTVRSPOL string, CDPRODTE string, CDPRODCO string,
  NURELREP string, CAMPO01 string, CAMPO02 string, CAMPO03 string);
INSERT INTO BDDLCRU.KCIM16T VALUES
  ('P001', '01', 'G100', 'C100', '1', '  A1 ', 'B1 ', 'C1'),
  ('P002', '01', 'G100', 'C100', '1', 'A2', ' B2', 'C2'),
  -- product not starting with G
  ('P003', '01', 'X100', 'C100', '1', 'AX', 'BX', 'CX'),
  -- relation 0
  ('P004', '01', 'G100', 'C100', '0', 'A0', 'B0', 'C0'),
  -- not in KACM60T
  ('P005', '01', 'G100', 'C100', '1', 'A5', 'B5', 'C5');

-- the keys padded with spaces: only the trims match them
CREATE TABLE BDDLCRU.KACM60T (CDNUMPOL string, CTVRSPOL string);
INSERT INTO BDDLCRU.KACM60T VALUES
  ('  P001', '01 '), ('P001 ', ' 01'), ('P002', '01'), ('P003', '01'), ('P004', '01');

CREATE TABLE BDDLCRU.KTPA82T (CDPRODTE string, CDPRODCO string, CDOBJTP string, CDELEM string, NURERELC int,
  NOCAMPFI string, CDMCR string, CDMCT string);
INSERT INTO BDDLCRU.KTPA82T VALUES
  ('G100', 'C100', '0000000000', 'E001', 1, 'CAMPO01', '0000000000', '0000000000'),
  ('G100', 'C100', '0000000000', 'E002', 1, 'CAMPO02', '0000000000', '0000000000'),
  -- element that the config doesn't name
  ('G100', 'C100', '0000000000', 'E003', 1, 'CAMPO03', '0000000000', '0000000000'),
  ('X100', 'C100', '0000000000', 'E001', 1, 'CAMPO03', '0000000000', '0000000000'),
  ('G100', 'C100', '0000000000', 'E001', 0, 'CAMPO03', '0000000000', '0000000000');

CREATE TABLE BDDLCRU.KTPM04T (CDELEM string, DSELEM string);
INSERT INTO BDDLCRU.KTPM04T VALUES ('E001', 'SUMA ASEGURADA'), ('E002', 'DEDUCIBLE'), ('E003', 'COASEGURO');

-- PolicyTranspose, AZUL insert: policies 10-100/20-200 (person F, pool of sector Gobierno, experience),
-- 11-110/21-210 (person M, through the history tables) and 12-120/22-220 (no match in the union: dropped);
-- folio 1001 is in the current and the history table and has two CFD numbers, yet 10-100 is one row
CREATE TABLE BDDLCRU.EMAZD79 (POL_OFNA_ORIG int, POL_NUM_ORIG int, POL_OFNA_CBR int, POL_NUM_CBR int,
  POL_CVE_ESTATUS_POLIZA_AZUL string, POL_CVE_FORMA_PAGO string, POL_FEC_INI_ACT string, POL_FEC_FIN_ACT string,
  POL_CVE_PLAN string, POL_CVE_POOL string);
INSERT INTO BDDLCRU.EMAZD79 VALUES
  (10, 100, 20, 200, 'V', 'M', '01/02/2020', '01/02/2021', 'PL1', 'POOL1'),
  (11, 110, 21, 210, 'C', 'A', '15/06/2019', '15/06/2020', 'PL2', 'POOL2'),
  (12, 120, 22, 220, 'V', 'M', '01/01/2020', '01/01/2021', 'PL3', 'POOL3');

CREATE TABLE BDDLCRU.EMAZD80 (POL_OFNA_ORIG int, POL_NUM_ORIG int, POL_OFNA_CBR int, POL_NUM_CBR int,
  POL_TIPO_PERSONA string, POL_NOMBRES string, POL_PATERNO string, POL_MATERNO string, POL_RAZON_SOCIAL string,
  POL_RFC string);
INSERT INTO BDDLCRU.EMAZD80 VALUES
  (10, 100, 20, 200, 'F', 'JUAN', 'PEREZ', 'LOPEZ', NULL, 'PELJ800101'),
  (11, 110, 21, 210, 'M', NULL, NULL, NULL, 'SEGUROS SA', 'SSA900101'),
  (12, 120, 22, 220, 'F', 'ANA', 'RUIZ', 'DIAZ', NULL, 'RUDA850101');

CREATE TABLE BDDLCRU.NRLTSLR0 (CEO_CVE int, MDA_CVE string, SLR_NUM_FOL int);
INSERT INTO BDDLCRU.NRLTSLR0 VALUES (1, 'MXN', 1001);
CREATE TABLE BDDLCRU.NRLTSLR0H (CEO_CVE int, MDA_CVE string, SLR_NUM_FOL int);
INSERT INTO BDDLCRU.NRLTSLR0H VALUES (1, 'MXN', 1002), (1, 'MXN', 1001);
CREATE TABLE BDDLCRU.NRLTAAN0 (CEO_CVE int, MDA_CVE string, SLR_NUM_FOL int, AAN_OFN_CBR_VGT int,
  AAN_NUM_CBR_VGT int, AAN_NUM_CFD string);
INSERT INTO BDDLCRU.NRLTAAN0 VALUES (1, 'MXN', 1001, 20, 200, 'CFD1'), (1, 'MXN', 1001, 20, 200, 'CFD3');
CREATE TABLE BDDLCRU.NRLTAAN0H (CEO_CVE int, MDA_CVE string, SLR_NUM_FOL int, AAN_OFN_CBR_VGT int,
  AAN_NUM_CBR_VGT int, AAN_NUM_CFD string);
INSERT INTO BDDLCRU.NRLTAAN0H VALUES (1, 'MXN', 1002, 21, 210, 'CFD2');

CREATE TABLE BDDLCRU.EXPERIENCIA (POLIZA string, RENOVAC string, EXPERIENC double);
INSERT INTO BDDLCRU.EXPERIENCIA VALUES ('10100', '20200', 0.85D);
CREATE TABLE BDDLCRU.POOL_COBRANZA (POLIZA_ORIGINAL string, POLIZA_COBRANZA string, CLAVE_POOL_COBRANZA string);
INSERT INTO BDDLCRU.POOL_COBRANZA VALUES ('10100', '20200', 'PC1');
CREATE TABLE BDDLCRU.CCATNEGOCIO (INPOOLCV string, SECTOR string, CDNUMCON double, NEGOCIO string, FECINI string,
  CLAS_NEG string);
INSERT INTO BDDLCRU.CCATNEGOCIO VALUES ('PC1', 'Gobierno', 7.0D, 'NEG1', '2019-03-15 00:00:00', 'CL1');

-- the upstream policy data: P001 and P002 have dynamic values, P006 has none
INSERT OVERWRITE DIRECTORY 'sample/policy_data.parquet' USING parquet
SELECT * FROM VALUES
  ('P001', '01', 'K001', 'S', 'G100', 'C100', 'P000', 'V', 'VIGENTE', 'M', 'MENSUAL', '20200101', '20201231', 'S',
   'CL01', 'JUAN PEREZ LOPEZ', 'F', 'FISICA', 'NG1', 'N', 'Gob', 7.0D, 'NEG1', '20190315', 'CL1'),
  ('P002', '01', 'K002', 'S', 'G100', 'C100', 'P000', 'V', 'VIGENTE', 'A', 'ANUAL', '20200301', '20210228', 'S',
   'CL02', 'SEGUROS SA', 'M', 'MORAL', 'NG2', 'N', 'Priv', 3.0D, 'NEG2', '20180101', 'CL2'),
  ('P006', '01', 'K006', 'S', 'G200', 'C200', 'P000', 'C', 'CANCELADA', 'M', 'MENSUAL', '20190101', '20191231', 'N',
   'CL06', 'ANA RUIZ DIAZ', 'F', 'FISICA', 'NG1', 'S', 'Gob', 7.0D, 'NEG1', '20190315', 'CL1')
AS t(CDNUMPOL, CTVRSPOL, CDNUMCON, INULTSIT, CDPRODTE, CDPRODCO, CDPOLPAD, ESPOLIZA, DSEDOPOL, TCFORPAG, DSFORPAG,
  FEEFTONA, FEFINEFE, INANCACO, CLFILTOM, NOMBRE_DEL_CONTRATANTE, TCPEFIJU, DSTIPPER, CDNEGOCI, INANULFP, SECTOR,
  CDNUMCON_CAT, NEGOCIO, FECINI, CLAS_NEG);
