// Stand-in for the spark-sql command-line tool, which the registry doesn't serve: runs the SQL file given as its
// argument statement by statement through HiveContext and prints the rows each returns, as `spark-sql -f FILE`
// would. Started with stubs/spark-submit like the jobs; it is built into the tests jar, not the application jar.
import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import scala.io.Source

object SparkSqlFile {
  def main(args: Array[String]) {
    val sc = new SparkContext(new SparkConf().setAppName("spark-sql -f " + args(0)))
    val sqlContext = new HiveContext(sc)
    val script = Source.fromFile(args(0)).getLines.filterNot(_.trim.startsWith("--")).mkString("\n")
    for (statement <- script.split(";") if statement.trim.nonEmpty) {
      sqlContext.sql(statement).collect.foreach(row => println(row.mkString("\t")))
    }
    sc.stop()
  }
}
