/*
 * Runs the policy jobs end to end against a local Hive-enabled Spark and checks what they print
 * and write. Before any test, the setup removes earlier output, runs stubs/bddlcru.sql through
 * SparkSqlFile, then runs PolicyDynamicColumns and then PolicyTranspose. PolicyTranspose gets
 * PolicyDynamicColumns' output path as an argument, so the two jobs must run in that order. The
 * tests then read the parquet output and the Hive table and compare sorted, pipe-joined rows.
 */
import java.io.ByteArrayOutputStream
import java.io.File
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.SparkSession
import org.junit.Assert._
import org.junit.BeforeClass
import org.junit.Test

object PolicyJobsTest {
  val config = "stubs/elements.txt"
  val policyData = "sample/policy_data"
  val dynamicColumns = "target/test-output/policy_dynamic_columns"
  val location = new File("/consumo/aprovis/policy_transpose_test")
  /**
   * Filled once by the setup and read by the first test; it stays empty if the setup fails before
   * that job runs.
   */
  var dynamicColumnsPrinted = ""

  // Runs a job's main as spark-submit would, returns what it printed (and what it threw) and stops the
  // SparkContext it left running.
  def run(main: Array[String] => Unit, args: String*): String = {
    // A session opened by a test's spark call would hold the JVM's only SparkContext, so it is
    // stopped before main builds its own.
    SparkSession.getDefaultSession.foreach(_.stop())
    val printed = new ByteArrayOutputStream
    // Console.withOut only captures output sent through Scala's Console, such as println. Only
    // Exceptions are caught and appended, so a thrown Error still fails the caller.
    try Console.withOut(printed) { main(args.toArray) }
    catch { case e: Exception => printed.write(("main threw " + e).getBytes) }
    SparkSession.getDefaultSession.foreach(_.stop())
    printed.toString
  }

  /**
   * This is a def so that each call gets a new session after run has stopped the previous one.
   */
  def spark = SparkSession.builder.enableHiveSupport.getOrCreate

  @BeforeClass def layOutWarehouseAndRunBothJobs(): Unit = {
    // SparkConf picks up spark.* system properties, so the jobs run on two local threads without a
    // master argument.
    System.setProperty("spark.master", "local[2]")
    // Stale parquet from an earlier run could otherwise satisfy the row assertions.
    FileUtils.deleteDirectory(new File(dynamicColumns + ".parquet"))
    FileUtils.deleteDirectory(location)
    SparkSqlFile.main(Array("stubs/bddlcru.sql"))
    dynamicColumnsPrinted = run(PolicyDynamicColumns.main, config, dynamicColumns)
    run(PolicyTranspose.main, config, policyData, dynamicColumns, "BDDLCRU.POLICY_TRANSPOSE_TEST", location.getName)
  }
}

class PolicyJobsTest {
  import PolicyJobsTest._

  @Test def policyDynamicColumnsWritesTrimmedValuesOfConfiguredElementsOnly(): Unit = {
    assertTrue(dynamicColumnsPrinted.contains("the process was run successfully"))
    val rows = spark.read.parquet(dynamicColumns + ".parquet")
      .select("CDNUMPOL", "CTVRSPOL", "CDELEM", "NOCAMPFI", "VALUE").collect.map(_.mkString("|")).sorted
    assertEquals(Seq("P001|01|E001|CAMPO01|A1", "P001|01|E002|CAMPO02|B1",
      "P002|01|E001|CAMPO01|A2", "P002|01|E002|CAMPO02|B2"), rows.toSeq)
  }

  @Test def policyTransposeFillsItsTableWithInfoThenAzulRows(): Unit = {
    val rows = spark.table("BDDLCRU.POLICY_TRANSPOSE_TEST").collect.map(_.mkString("|")).sorted
    assertEquals(Seq(
      "10100|null|null|null|null|null|null|V|null|M|null|01022020|01022021|null|null|JUAN PEREZ LOPEZ|F|null|null|null" +
        "|Gob|7.0|NEG1|20190315|CL1|20200||PELJ800101|PL1||0.85|POOL1|POOL1|AZUL|null|null|null",
      "11110|null|null|null|null|null|null|C|null|A|null|15062019|15062020|null|null|SEGUROS SA|M|null|null|null" +
        "|null|null|null|null|null|21210||SSA900101|PL2||null|POOL2|POOL2|AZUL|null|null|null",
      "P001|01|K001|S|G100|C100|P000|V|VIGENTE|M|MENSUAL|20200101|20201231|S|CL01|JUAN PEREZ LOPEZ|F|FISICA|NG1|N" +
        "|Gob|7.0|NEG1|20190315|CL1|null|null|null|null|null|null|null|null|INFO|A1|B1|null",
      "P002|01|K002|S|G100|C100|P000|V|VIGENTE|A|ANUAL|20200301|20210228|S|CL02|SEGUROS SA|M|MORAL|NG2|N" +
        "|Priv|3.0|NEG2|20180101|CL2|null|null|null|null|null|null|null|null|INFO|A2|B2|null",
      "P006|01|K006|S|G200|C200|P000|C|CANCELADA|M|MENSUAL|20190101|20191231|N|CL06|ANA RUIZ DIAZ|F|FISICA|NG1|S" +
        "|Gob|7.0|NEG1|20190315|CL1|null|null|null|null|null|null|null|null|INFO|null|null|null"), rows.toSeq)
  }

  @Test def aMissingArgumentIsPrintedAndThrownAndNothingIsWritten(): Unit = {
    val missing = "Exception caught: java.lang.ArrayIndexOutOfBoundsException"
    // Each call leaves off the job's last argument: the output path or the location name.
    for (printed <- Seq(run(PolicyDynamicColumns.main, config),
        run(PolicyTranspose.main, config, policyData, dynamicColumns, "BDDLCRU.NOT_CREATED"))) {
      assertTrue(printed.contains(missing))
      assertTrue(printed.contains("main threw java.lang.ArrayIndexOutOfBoundsException"))
    }
    assertFalse(spark.catalog.tableExists("BDDLCRU.NOT_CREATED"))
  }

  @Test def policyTransposeInsertsNoRowsIntoATableThatAlreadyExists(): Unit = {
    // The pre-created table makes the job's own create fail, and a count of 0 shows that no insert
    // ran before it.
    spark.sql("CREATE TABLE BDDLCRU.TAKEN (numero_de_poliza string)")
    val printed = run(PolicyTranspose.main, config, policyData, dynamicColumns, "BDDLCRU.TAKEN", "policy_transpose_taken")
    assertTrue(printed.contains("Exception caught: org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException"))
    assertTrue(printed.contains("main threw org.apache.spark.sql.catalyst.analysis.TableAlreadyExistsException"))
    assertEquals(0, spark.table("BDDLCRU.TAKEN").count)
  }
}
