import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.hive.HiveContext
import scala.collection.mutable.ArrayBuffer
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql._
import org.apache.spark.sql.functions._

object PolicyDynamicColumns {
  def main(args: Array[String]) {
    println("Starting transformations for policy dynamic columns")
    try {
        val conf = new SparkConf().setAppName("Policy Dynamic Columns Transformacions")
        val sc = new SparkContext(conf)
        val sqlContext = new HiveContext(sc)
        import sqlContext.implicits._
        // A missing argument throws here and ends up in the catch below.
        val configFilePath = args(0)
        val temporaryPathPolicyDynamicColumns = args(1)
        val kcim16tDF =  sqlContext.table("BDDLCRU.KCIM16T")
        val kacm60tDF =  sqlContext.table("BDDLCRU.KACM60T")
        val ktpa82tDF =  sqlContext.table("BDDLCRU.KTPA82T")
        val ktpm04tDF =  sqlContext.table("BDDLCRU.KTPM04T")
        // select the distinct keys from KACM60T for later joins
        val distinctKacm60tDF = kacm60tDF.select(trim(col("CDNUMPOL")).alias("CDNUMPOL_60T"), trim(col("CTVRSPOL")).alias("CTVRSPOL_60T")).distinct
        // read from the configuration file the elements that needs to be processed
        val elements = sc.textFile(configFilePath).collect
        // Each line of the config file is one CDELEM code. It is matched exactly in the isin
        // filter below, so stray spaces stop a match.
        elements.foreach(println)
        // process ktpa82t to find the valid conbinations for CDPRODTE, CDPRODCO, CDOBJTP, NURERELC
        val policyDF = ktpa82tDF.filter((ktpa82tDF("CDPRODTE").like("G%"))
                    && (ktpa82tDF("NURERELC") !== 0)
                    && (ktpa82tDF("CDOBJTP") === "0000000000")
                    && (ktpa82tDF("CDMCT") === "0000000000")
                    && (ktpa82tDF("CDPRODCO") !== "0000000000")
                    && (ktpa82tDF("CDMCR") === "0000000000"))
                    .select(col("CDPRODTE").alias("CDPRODTE"), col("CDPRODCO").alias("CDPRODCO")
                    , col("CDOBJTP").alias("CDOBJTP"), col("CDELEM").alias("CDELEM")
                    , col("NURERELC").alias("NURERELC"), col("NOCAMPFI").alias("NOCAMPFI")
                    , col("CDMCR").alias("CDMCR")).distinct
        // do a join between ktpa82t and ktpm04t to get the elements and nocamfi for each combination
        val policyJoinWithKtpm04tDF = policyDF.join(ktpm04tDF, "CDELEM").filter(policyDF("CDELEM").isin(elements:_*))
                    .select(col("CDPRODTE").alias("P_CDPRODTE"), col("CDPRODCO").alias("P_CDPRODCO")
                    , col("CDOBJTP").alias("P_CDOBJTP"), col("CDELEM").alias("CDELEM")
                    , col("NURERELC").alias("P_NURERELC"), col("NOCAMPFI").alias("NOCAMPFI")
                    , col("CDMCR").alias("P_CDMCR")).distinct
        // do the join between kcim16t and distinctive kacm60t to get the policy and range keys 
        val kcim16tDFJoinWithDistinctKacm60tDF = kcim16tDF.join(distinctKacm60tDF, 
                                                trim(kcim16tDF("CDNUMPOL")) === distinctKacm60tDF("CDNUMPOL_60T")
                                                && trim(kcim16tDF("CTVRSPOL")) === distinctKacm60tDF("CTVRSPOL_60T"))
        // do the join with the previous join and the policy and elem combination to get the values to pivot  
        val nocamfiForPivotingDF = kcim16tDFJoinWithDistinctKacm60tDF
                                  .join(policyJoinWithKtpm04tDF, (kcim16tDFJoinWithDistinctKacm60tDF("CDPRODTE") === policyJoinWithKtpm04tDF("P_CDPRODTE"))
                                  && (kcim16tDFJoinWithDistinctKacm60tDF("CDPRODCO") === policyJoinWithKtpm04tDF("P_CDPRODCO"))
                                  && (kcim16tDFJoinWithDistinctKacm60tDF("NURELREP") === policyJoinWithKtpm04tDF("P_NURERELC")))
        // select the element and nocamfi to pivot     
        val elementNocampfiDF = nocamfiForPivotingDF.select(col("CDELEM").alias("CDELEM"), col("NOCAMPFI").alias("NOCAMPFI")).distinct
        // store the results in a variable
        val columnNames = elementNocampfiDF.collect().map{_.toSeq}
        // create a dataframe for storing the values of all elements
        val schema = StructType(
          StructField("CDNUMPOL", StringType, true) ::
          StructField("CTVRSPOL", StringType, true) ::
          StructField("NURELREP", StringType, true) ::
          StructField("CDELEM", StringType, true) ::
          StructField("NOCAMPFI", StringType, true) ::
          StructField("VALUE", StringType, true) :: Nil)

        var policyElementValuesDF = sqlContext.createDataFrame(sc.emptyRDD[Row], schema)
        // defuine an arary to help with the pivoting
        var elementNames = ArrayBuffer.empty[String]
        // show the keys from the list
        for (i <- columnNames)
        {
          println(s"${i(0)} -> ${i(1)}")
        }

        // Each pair in the loop below filters this four-table join again, so caching saves
        // recomputing the join for every write.
        nocamfiForPivotingDF.cache
        // Every pair appends to this one path, e.g. "/tmp/pdc" becomes "/tmp/pdc.parquet". Rows
        // from earlier runs stay there.
        val basePath = temporaryPathPolicyDynamicColumns + ".parquet"
        // This runs one Spark job per distinct (CDELEM, NOCAMPFI) pair. If there are no pairs,
        // nothing is written and the path is never created.
        for (columnPair <- columnNames)
        {
          // Positions 0 and 1 follow the select order, CDELEM then NOCAMPFI.
          val element = columnPair(0).asInstanceOf[String]
          // NOCAMPFI holds the name of a column in KCIM16T, and that column's value becomes VALUE
          // below, so it must exist in the joined frame or the filter for this pair fails. The
          // cast assumes a string column.
          val nocamfi = columnPair(1).asInstanceOf[String]
          println(s"${element} -> ${nocamfi}")
          elementNames += element
          // get the data from kcim16t the matches elementa and nocamfi
          var nocamfiValuesDF = nocamfiForPivotingDF.filter(nocamfiForPivotingDF("CDELEM") === element
                                        && nocamfiForPivotingDF("NOCAMPFI") === nocamfi)
                                        .select(nocamfiForPivotingDF("CDNUMPOL").alias("CDNUMPOL")
                                        , col("CTVRSPOL").alias("CTVRSPOL"), col("NURELREP").alias("NURELREP")
                                        , col("CDELEM").alias("CDELEM"), col("NOCAMPFI").alias("NOCAMPFI")
                                        , trim(col(nocamfi)).alias("VALUE"))
          
          // save the information to the dataframe    
          nocamfiValuesDF.write.mode("append").parquet(basePath)
          
        }    
        println("the process was run successfully ")
        
    } catch {
        // Any failure, whether a missing argument, table or column, is printed and thrown again,
        // so the launcher sees the run fail.
        case e: Exception => println("Exception caught: " + e); throw e
    } 
  }

}
