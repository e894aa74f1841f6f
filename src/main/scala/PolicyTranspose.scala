/*
 * Builds one Hive table of policies from two sources: a parquet policy extract enriched with
 * per-policy key-value elements turned into columns, and the AZUL tables in the bddlcru database.
 * A text file lists the dynamic column names. They are appended to a fixed 34-column table
 * definition and to both INSERT ... SELECT statements, so rows from both sources land in the same
 * column order. The path is: read the inputs, pivot the key-value rows, left-join them onto the
 * policy data, and register the result as the temp table policy. Then CREATE, the INFO insert and
 * the AZUL insert run in that order.
 */
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.functions._

/**
 * Spark Pipeline for information related to policy.
 */
object PolicyTranspose {
  /**
   * Expects exactly five positional arguments. With fewer, reading args throws
   * ArrayIndexOutOfBoundsException, which the catch below prints and rethrows.
   */
  def main(args: Array[String]) {
    println("Starting transformations for policy transpose")
    try {
      // Configuration of the Spark Context
      val conf = new SparkConf()
        .setAppName("Policy Transpose Transformacions");

      val sc = new SparkContext(conf);
      // A HiveContext rather than a plain SQLContext is what lets sqlContext.sql run CREATE
      // EXTERNAL TABLE and read the bddlcru.* tables named in the AZUL insert.
      val sqlContext = new HiveContext(sc);

      import sqlContext.implicits._
      

      // Paths and names used by the pipeline. Passed as arguments at launching time.
      val configFilePath = args(0)
      // policyDataPath and policyDynamicColumnsPath are base names; ".parquet" is appended when
      // they are read.
      val policyDataPath = args(1)
      val policyDynamicColumnsPath = args(2)
      // tableName is spliced unquoted into the CREATE and both INSERT statements, so it must
      // already be a valid Hive table name.
      val tableName = args(3)
      // policyPath becomes the last segment of the external table location under
      // /consumo/aprovis/.
      val policyPath = args(4)

      
      // Collected to the driver. Each line of the config file is taken verbatim as one dynamic
      // column name, in file order, and that order fixes the column positions in the table and in
      // both inserts.
      val elements = sc.textFile(configFilePath).collect()
      elements.foreach(println)
      // Load Policy parquet file in order to be modified. This file contains the basic information about Policy. 
      // (Numero de Poliza, Numero de Version de Poliza, Poliza Padre, Numero de contrato, Codigo de Producto Tecnico, Codigo de Producto Comercial, Estatus de Poliza, Descripcion de Estatus, Forma de Pago, Descripcion de Pago, Fecha de Inicio, Fecha de Fin, Indicador de Ultima situacion)
      val policyData = sqlContext.read.parquet(policyDataPath + ".parquet" )

      // Load dynamic columns for all subramos. 
      val transposeDF = sqlContext.read.parquet(policyDynamicColumnsPath + ".parquet")
      // Every distinct CDELEM value becomes one pivot column below.
      val uniqueElements = transposeDF.select(col("CDELEM")).distinct()
      // Passing this list to pivot fixes the output columns in advance, so they do not depend on
      // Spark discovering the values itself.
      val distinctElementNames = uniqueElements.rdd.map(r => r(0).asInstanceOf[String]).collect()

      // We create the transpose based on the gather key-value pairs 
      val transposeForPivotingDF = transposeDF.select(col("CDNUMPOL").alias("CDNUMPOL_T"), col("CTVRSPOL").alias("CTVRSPOL_T"), col("CDELEM"), col("VALUE") )
                                              .groupBy("CDNUMPOL_T", "CTVRSPOL_T")
                                              .pivot("CDELEM", distinctElementNames)
                                              .agg("VALUE" -> "max")

      // We add the dynamic columns to poliza
      var policy = policyData.join(transposeForPivotingDF, policyData("CDNUMPOL") === transposeForPivotingDF("CDNUMPOL_T") && policyData("CTVRSPOL") === transposeForPivotingDF("CTVRSPOL_T"), "left_outer")

      // Building the fixed part of the table definition
      var stringForCreatingTableFirstPart = " CREATE EXTERNAL TABLE "
      // The fixed part names 34 columns, and each ends with a comma, so the dynamic columns added
      // later must supply the final column definition before the closing parenthesis.
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + tableName
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " ( numero_de_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " version_de_la_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " numero_de_contrato_de_la_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " indicador_ultima_situacion string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " producto_tecnico string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " producto_comercial string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " poliza_padre string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " estatus_de_la_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " descr_estatus_de_la_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " forma_de_pago string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " descr_forma_de_pago string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " fecha_de_inicio_de_la_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " fecha_de_fin_de_vigencia string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " indicador_de_vigancias string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " clave_del_contratante string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " nombre_del_contratante string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " tipo_de_persona string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " descr_tipo_de_persona string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " clave_negocio_poliza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " indicador_anulado_por_falta_de_pago string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " indicador_gobierno string, "
      // sector_del_negocio and experiencia are the only double columns in the fixed part; every
      // other column, including each dynamic one, is string.
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " sector_del_negocio double, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " agrupador_de_negocio string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " fecha_de_inicio_negocio string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " clasificacion_de_negocio string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " poliza_de_cobranza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " cobertura_contable string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " rfc_contratante string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " clave_del_plan string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " circulo_medico string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " experiencia double, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " pool string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " pool_cobranza string, "
      stringForCreatingTableFirstPart = stringForCreatingTableFirstPart + " sis_origen string, "
      // External table over parquet at the given location, so the inserts below write parquet
      // files there.
      val stringForCreatingTableLastPart = " ) STORED AS PARQUET location '/consumo/aprovis/" + policyPath + "' "


      // Hive INSERT INTO ... SELECT maps columns by position, not by name. The 34 fixed
      // expressions here must stay in the same order as the CREATE columns, and the configured
      // names follow in the same order as in the definition.
      var insertInfoFirstPart = " INSERT INTO "
      insertInfoFirstPart = insertInfoFirstPart + tableName
      insertInfoFirstPart = insertInfoFirstPart + " SELECT CDNUMPOL, CTVRSPOL, CDNUMCON, INULTSIT, CDPRODTE, CDPRODCO, CDPOLPAD, ESPOLIZA, "
      insertInfoFirstPart = insertInfoFirstPart + " DSEDOPOL, TCFORPAG, DSFORPAG, FEEFTONA, FEFINEFE, INANCACO, CLFILTOM, "
      // These names, like those on the other lines, must resolve against the registered policy
      // temp table: from the parquet file, the pivoted elements, or the null columns added in the
      // loop.
      insertInfoFirstPart = insertInfoFirstPart + " NOMBRE_DEL_CONTRATANTE, TCPEFIJU, DSTIPPER, CDNEGOCI, INANULFP, SECTOR, "
      insertInfoFirstPart = insertInfoFirstPart + " CDNUMCON_CAT, NEGOCIO, FECINI, CLAS_NEG, "
      // Positions 26 to 33, from poliza_de_cobranza to pool_cobranza, are null for this source.
      // The literal 'INFO' fills sis_origen and tags these rows by origin.
      insertInfoFirstPart = insertInfoFirstPart + " null, null, null, null, null, "
      insertInfoFirstPart = insertInfoFirstPart + " null, null, null, 'INFO',  "
      val insertInfoLastPart = " FROM policy "

      // Same positional contract as the INFO insert: 34 fixed expressions, then one null per
      // configured column, so AZUL rows leave every dynamic column null.
      var insertAZULFirstPart = " INSERT INTO "
      insertAZULFirstPart = insertAZULFirstPart + tableName
      insertAZULFirstPart = insertAZULFirstPart + " SELECT "
      // The policy number is built by concatenating office and number as strings. The same
      // concatenation is used as the join key against s, EXPERIENCIA, POOL_COBRANZA and EMAZD80.
      insertAZULFirstPart = insertAZULFirstPart + " CONCAT(CAST(a.POL_OFNA_ORIG AS string), CAST(a.POL_NUM_ORIG AS string)) AS NUMERO_DE_POLIZA, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_CVE_ESTATUS_POLIZA_AZUL AS ESTATUS_DE_LA_POLIZA, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_CVE_FORMA_PAGO as FORMA_DE_PAGO, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      // translate with an empty replacement deletes every '/'. So a value shaped 'aa/bb/cccc'
      // becomes 'aabbcccc'.
      insertAZULFirstPart = insertAZULFirstPart + " translate(POL_FEC_INI_ACT,'/','') as FECHA_DE_INICIO_DE_VIGENCIA, "
      insertAZULFirstPart = insertAZULFirstPart + "  translate(POL_FEC_FIN_ACT,'/','') as FECHA_DE_FIN_DE_VIGENCIA, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " CASE "
      // With no ELSE, any POL_TIPO_PERSONA other than 'F' or 'M', or no EMAZD80 match, yields
      // null. In Hive, concat also returns null if any name part is null.
      insertAZULFirstPart = insertAZULFirstPart + "     WHEN d.POL_TIPO_PERSONA = 'F' THEN concat(d.POL_NOMBRES,' ',d.POL_PATERNO,' ',d.POL_MATERNO) "
      insertAZULFirstPart = insertAZULFirstPart + "     WHEN POL_TIPO_PERSONA = 'M' THEN d.POL_RAZON_SOCIAL "
      insertAZULFirstPart = insertAZULFirstPart + " END AS NOMBRE_DEL_CONTRATANTE, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_TIPO_PERSONA as TIPO_DE_PERSONA, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " null, "
      insertAZULFirstPart = insertAZULFirstPart + " CASE "
      // Only the exact value 'Gobierno' maps to 'Gob'. All other sectors, and rows with no
      // CCATNEGOCIO match, give null.
      insertAZULFirstPart = insertAZULFirstPart + "     WHEN e.SECTOR  = 'Gobierno' THEN 'Gob' ELSE NULL "
      insertAZULFirstPart = insertAZULFirstPart + " END as INDICADOR_GOBIERNO, "
      insertAZULFirstPart = insertAZULFirstPart + " e.cdnumcon as SECTOR_DEL_NEGOCIO, "
      insertAZULFirstPart = insertAZULFirstPart + " e.negocio as AGRUPADOR_DE_NEGOCIO, "
      // substr from position 0 takes the first ten characters, and translate then removes the
      // dashes. A leading yyyy-MM-dd part would become yyyyMMdd.
      insertAZULFirstPart = insertAZULFirstPart + " translate(substr(e.fecini,0,10),'-', '') as FECHA_DE_INICIO_NEGOCIO, "
      insertAZULFirstPart = insertAZULFirstPart + " e.clas_neg as CLASIFICACION_DE_NEGOCIO, "
      insertAZULFirstPart = insertAZULFirstPart + " CONCAT(CAST(a.POL_OFNA_CBR AS string), CAST(a.POL_NUM_CBR AS string)) AS POLIZA_DE_COBRANZA, "
      insertAZULFirstPart = insertAZULFirstPart + " '' AS COBERTURA_CONTABLE, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_RFC as RFC_CONTRATANTE, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_CVE_PLAN as CLAVE_DEL_PLAN, "
      insertAZULFirstPart = insertAZULFirstPart + " '' as CIRCULO_MEDICO, "
      insertAZULFirstPart = insertAZULFirstPart + " b.EXPERIENC as EXPERIENCIA, "
      insertAZULFirstPart = insertAZULFirstPart + " POL_CVE_POOL as POOL, "
      // POL_CVE_POOL fills both pool and pool_cobranza.
      insertAZULFirstPart = insertAZULFirstPart + " POL_CVE_POOL as POOL_COBRANZA, "
      insertAZULFirstPart = insertAZULFirstPart + " 'AZUL' as SIS_ORIGEN, "
      // The inner join with s keeps only emazd79 rows whose cobranza key appears in the
      // NRLTSLR0/NRLTAAN0 tables, current or historic. The left joins after it never drop rows.
      var insertAZULLastPart = " FROM bddlcru.emazd79 a "
      
      insertAZULLastPart = insertAZULLastPart + " inner join "
      insertAZULLastPart = insertAZULLastPart + "          ( "
      insertAZULLastPart = insertAZULLastPart + "             SELECT DISTINCT b.AAN_OFN_CBR_VGT, b.AAN_NUM_CBR_VGT "
      insertAZULLastPart = insertAZULLastPart + "             FROM ( "
      // DISTINCT applies within each branch only. A key present in both tables survives UNION ALL
      // twice, so s keeps one row per cobranza key and the inner join below repeats no AZUL row.
      insertAZULLastPart = insertAZULLastPart + "                   SELECT DISTINCT CEO_CVE, MDA_CVE, SLR_NUM_FOL FROM bddlcru.NRLTSLR0 "
      insertAZULLastPart = insertAZULLastPart + "                 UNION ALL "
      insertAZULLastPart = insertAZULLastPart + "                   SELECT DISTINCT CEO_CVE, MDA_CVE, SLR_NUM_FOL FROM bddlcru.NRLTSLR0H "
      insertAZULLastPart = insertAZULLastPart + "             ) a "
      insertAZULLastPart = insertAZULLastPart + "             INNER JOIN "
      insertAZULLastPart = insertAZULLastPart + "                    (    SELECT DISTINCT CEO_CVE, MDA_CVE, SLR_NUM_FOL, AAN_OFN_CBR_VGT, AAN_NUM_CBR_VGT, AAN_NUM_CFD "
      insertAZULLastPart = insertAZULLastPart + "                         FROM bddlcru.NRLTAAN0 "
      insertAZULLastPart = insertAZULLastPart + "                     UNION ALL "
      insertAZULLastPart = insertAZULLastPart + "                         SELECT DISTINCT CEO_CVE, MDA_CVE, SLR_NUM_FOL, AAN_OFN_CBR_VGT, AAN_NUM_CBR_VGT, AAN_NUM_CFD "
      insertAZULLastPart = insertAZULLastPart + "                         FROM bddlcru.NRLTAAN0H "
      insertAZULLastPart = insertAZULLastPart + "             ) b "
      // A folio row in a matches an AAN row in b only when all three of folio, MDA_CVE and CEO_CVE
      // agree.
      insertAZULLastPart = insertAZULLastPart + "             ON b.SLR_NUM_FOL = a.SLR_NUM_FOL AND b.MDA_CVE = a.MDA_CVE AND b.CEO_CVE = a.CEO_CVE "
      insertAZULLastPart = insertAZULLastPart + "          ) s "
      
      insertAZULLastPart = insertAZULLastPart + "      on CONCAT(CAST(a.POL_OFNA_CBR AS string),CAST(a.POL_NUM_CBR as string)) = CONCAT(CAST(s.AAN_OFN_CBR_VGT as string), CAST(s.AAN_NUM_CBR_VGT as string)) "
      // Reuses alias b at the outer level; the subquery's b is out of scope here. Each matching
      // EXPERIENCIA row adds an output row, so one row per policy and cobranza pair is needed to
      // avoid repeats.
      insertAZULLastPart = insertAZULLastPart + " left outer join bddlcru.EXPERIENCIA b "
      insertAZULLastPart = insertAZULLastPart + "      on CONCAT(CAST(a.POL_OFNA_ORIG AS string), CAST(a.POL_NUM_ORIG AS string)) = CAST(b.POLIZA AS string) AND "
      insertAZULLastPart = insertAZULLastPart + "     CONCAT(CAST(a.POL_OFNA_CBR AS string), CAST(a.POL_NUM_CBR AS string)) = CAST(b.RENOVAC AS string) "
      insertAZULLastPart = insertAZULLastPart + " left outer join bddlcru.POOL_COBRANZA c "
      insertAZULLastPart = insertAZULLastPart + "     on CONCAT(CAST(a.POL_OFNA_ORIG AS string), CAST(a.POL_NUM_ORIG AS string)) = CAST(c.POLIZA_ORIGINAL AS string) AND "
      insertAZULLastPart = insertAZULLastPart + "     CONCAT(CAST(a.POL_OFNA_CBR AS string), CAST(a.POL_NUM_CBR AS string)) = CAST(c.POLIZA_COBRANZA AS string) "
      insertAZULLastPart = insertAZULLastPart + " left outer join bddlcru.EMAZD80 d "
      insertAZULLastPart = insertAZULLastPart + "      on CONCAT(CAST(a.POL_OFNA_ORIG AS string), CAST(a.POL_NUM_ORIG AS string)) = "
      insertAZULLastPart = insertAZULLastPart + "     CONCAT(CAST(d.POL_OFNA_ORIG AS string), CAST(d.POL_NUM_ORIG AS string)) "
      insertAZULLastPart = insertAZULLastPart + "     AND CONCAT(CAST(a.POL_OFNA_CBR AS string), CAST(a.POL_NUM_CBR AS string)) = "
      insertAZULLastPart = insertAZULLastPart + "     CONCAT(CAST(d.POL_OFNA_CBR AS string), CAST(d.POL_NUM_CBR AS string)) " 
      insertAZULLastPart = insertAZULLastPart + " left outer join bddlcru.CCATNEGOCIO e "
      // CCATNEGOCIO is reached only through POOL_COBRANZA. When c has no match,
      // c.clave_pool_cobranza is null, the equality never holds, and every e-based column is null.
      insertAZULLastPart = insertAZULLastPart + "         on (e.inpoolcv = c.clave_pool_cobranza) "
      
      
      // For each configured column: add it to the table definition and both selects,
      // and make sure the policy data frame has it (filled with null if missing)
      var dynamicColumns = " "
      var nullColumns = " "
      var namesForSelect = " "
      // For config lines A and B, this builds " A string, B string, " for the DDL, " null, null, "
      // for AZUL and " A, B, " for INFO, before the trailing ", " is trimmed.
      for( columnName <- elements) { 
         dynamicColumns = dynamicColumns + columnName
         dynamicColumns = dynamicColumns + " string, "
         nullColumns = nullColumns + "null, "
         namesForSelect = namesForSelect + columnName
         namesForSelect = namesForSelect + ", "
         
         // Adding absent names as null literals lets the INFO select reference every configured
         // column, even one never seen as a CDELEM value.
         if(!policy.columns.contains(columnName)){
           policy = policy.withColumn(columnName, lit(null)) 
         }
      }
      
      // Registered after the loop because policy is reassigned by withColumn. Registering earlier
      // would expose a frame without the added columns.
      policy.registerTempTable("policy")
      // dropRight(2) removes the final ", " from each accumulator. With an empty config file each
      // becomes the empty string, leaving the statements ending in a comma.
      dynamicColumns = dynamicColumns.dropRight(2)
      nullColumns = nullColumns.dropRight(2)
      namesForSelect = namesForSelect.dropRight(2)
      
      var stringForCreatingTable = stringForCreatingTableFirstPart
      stringForCreatingTable = stringForCreatingTable + dynamicColumns
      stringForCreatingTable = stringForCreatingTable + stringForCreatingTableLastPart
      
      var insertInfo = insertInfoFirstPart
      insertInfo = insertInfo + namesForSelect
      insertInfo = insertInfo + insertInfoLastPart
      
      var insertAZUL = insertAZULFirstPart
      insertAZUL = insertAZUL + nullColumns
      insertAZUL = insertAZUL + insertAZULLastPart
      
      // The table must exist before the inserts run. Without IF NOT EXISTS, the CREATE fails when
      // the table already exists, and the exception ends the run.
      sqlContext.sql(stringForCreatingTable)
      // INSERT INTO appends, so the INFO rows and then the AZUL rows are added to whatever the
      // location already holds.
      sqlContext.sql(insertInfo)
      sqlContext.sql(insertAZUL)

      
    } catch {
      // Any failure is printed and thrown again, so the launcher sees the run fail.
      case e: Exception => println("Exception caught: " + e); throw e
    }
  }
}
