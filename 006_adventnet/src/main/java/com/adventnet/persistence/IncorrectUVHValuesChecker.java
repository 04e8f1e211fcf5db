/*
 * Finds and repairs columns whose generated values have run ahead of their sequence state. For
 * each table with a metadata definition, every column with a unique value generation is checked:
 * its maximum is read with a MAX query and compared with CURRENTBATCHEND of the SeqGenState row
 * named by the column's generator, and each column whose maximum is larger becomes a JSON diff
 * entry. resolveIncorrectUVHValues takes the resulting map and moves CURRENTBATCHEND past that
 * maximum. RelationalAPI must be initialized before any query runs.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IncorrectUVHValuesChecker {
  private static final Logger LOGGER;
  
  static {
     LOGGER = Logger.getLogger(IncorrectUVHValuesChecker.class.getName());
  }
  
  public static Map<String, JSONArray> getIncorrectUVHValues(List<String> tableNamesWithUVHColumns) throws Exception {
      // Keys compare case-insensitively, and a table appears only if it has at least one diff
      // entry; a null or empty list yields an empty map.
      Map<String, JSONArray> incorrectUVHMap = new TreeMap<String, JSONArray>(String.CASE_INSENSITIVE_ORDER);
      if (tableNamesWithUVHColumns != null && !tableNamesWithUVHColumns.isEmpty()) {
          for(String tableName : tableNamesWithUVHColumns) {
              JSONArray diffArray = getIncorrectUVHValues(tableName);
              for(Object jsonObject : diffArray) {
                  // The first diff for a table creates its array; later diffs are appended to it.
                  if(!incorrectUVHMap.containsKey(tableName)){
                      JSONArray jsonArray=new JSONArray();
                      jsonArray.put(jsonObject);
                      incorrectUVHMap.put(tableName,jsonArray);
                  }
                  else {
                      incorrectUVHMap.get(tableName).put(jsonObject);
                  }
              }
          }  
      } else {
          LOGGER.info("The tables list should not be null/empty.");
      } 
      return incorrectUVHMap;
  }

  public static Map<String, JSONArray> getIncorrectUVHValues() throws Exception {
      checkRelationalAPIInitialization();
      // Checks every table name the DB adapter returns when both name patterns are null.
      return getIncorrectUVHValues(RelationalAPI.getInstance().getDBAdapter().getTableNamesLike(RelationalAPI.getInstance().getConnection(), null, null));
  }

  private static void checkRelationalAPIInitialization() throws Exception {
      if(RelationalAPI.getInstance() == null) {
          throw new Exception("Relational API should be initialized.");
      }
  }
  
  /**
   * The method takes the table name vs Array of incorrect uvh columns information which will be used to update SeqGenState entries.
   * Values should be map of tableName -> jsonArray of jsonObject, each jsonObject refers to one incorrect uvh column of the table.
   * {
   *  "UTCDates": [
   *   {
   *      "batchEndValue": 2032,
   *      "maxValue": "2500000",
   *      "tableName": "UTCDates",
   *      "moduleName": "MY_MODULE",
   *      "diffType": "incorrect_uvh_values",
   *      "columnName": "CID"
   *   }],
   *   "<TableName>": [
   *   {
   *      "batchEndValue": 2032,
   *      "maxValue": "2500000",
   *      "tableName": "<TableName>",
   *      "moduleName": "MY_MODULE",
   *      "diffType": "incorrect_uvh_values",
   *      "columnName": "CID"
   *   }] ........
   * }
   * @param tableNameVsDiffArray
   * @throws Exception
   */
  public static void resolveIncorrectUVHValues(Map<String, JSONArray> tableNameVsDiffArray) throws Exception {
      // Null or empty input does nothing. For each entry the generator is looked up from its table
      // and column through the metadata, and one update per entry sets that generator's
      // CURRENTBATCHEND in SeqGenState.
      if(tableNameVsDiffArray != null && !tableNameVsDiffArray.isEmpty()) {
          for(String key : tableNameVsDiffArray.keySet()) {
              JSONArray diffArray = tableNameVsDiffArray.get(key);
              for(Object jsonObject : diffArray ){
                  JSONObject diffEntry = (JSONObject)jsonObject;
                // Null entries and entries whose generator name is null are skipped without an
                // update.
                if(diffEntry != null) {
                    String generatorName = getGeneratorName(diffEntry);
                    if(generatorName != null) {
                        UpdateQuery uq = new UpdateQueryImpl("SeqGenState");
                        uq.setUpdateColumn("CURRENTBATCHEND", getBatchEndValue(diffEntry));
                        uq.setCriteria(new Criteria(Column.getColumn("SeqGenState", "SEQNAME"),generatorName, 0));
                        DataAccess.update(uq);
                    }
                 }
              }
          }
      }
  }

  private static JSONArray getIncorrectUVHValues(String tableName) throws Exception {
      String seqGenState = "SeqGenState";
      JSONArray diffArray = new JSONArray();
      // SeqGenState itself is skipped, by exact case-sensitive name match.
      if(tableName.equals(seqGenState)) { return diffArray; }
      TableDefinition tableDef = MetaDataUtil.getTableDefinitionByName(tableName);
      // Tables without a metadata definition yield no diffs.
      if(tableDef == null) { return diffArray; }
      List<ColumnDefinition> uvhCols = getUVHCols(tableDef);
      for(ColumnDefinition cd : uvhCols) {
          String colName = cd.getColumnName();
          long genValueInTable = getMaxValue(tableName, colName);
          DataObject sequenceGenDO = DataAccess.get(seqGenState,new Criteria(Column.getColumn(seqGenState,"SEQNAME"), cd.getUniqueValueGeneration().getGeneratorName(), 0));
          // A generator with no SeqGenState row is not reported.
          if(!(sequenceGenDO.isEmpty())) {
              long batchValue = sequenceGenDO.getRow(seqGenState).getLong("CURRENTBATCHEND");
              // Only a strictly larger maximum is reported: with maximum 2500000 and batch end
              // 2032 an entry is added, while equal values are not.
              if(genValueInTable > batchValue) {
                  JSONObject diffObject = getDiff(new Object[]{"moduleName", "tableName","diffType","columnName", "maxValue", "batchEndValue"}, new Object[]{tableDef.getModuleName(), tableName, "incorrect_uvh_values", colName, genValueInTable, batchValue});
                  diffArray.put(diffObject);    
              }
          }
      }
      return diffArray;
  }
  
  private static long getBatchEndValue(JSONObject jsonObject) {
      long batchEndValue = jsonObject.getLong("batchEndValue");
      // The batch end cancels out, so the result is maxValue plus the batch size: with
      // batchEndValue 2032, maxValue 2500000 and the default 300, 2032 + (2500000 - 2032 + 300) =
      // 2500300.
      batchEndValue += ((jsonObject.getLong("maxValue") - jsonObject.getLong("batchEndValue"))+ getDefaultBatchEndValue());
      return batchEndValue;
  }

  private static long getDefaultBatchEndValue() {
      String seqGenBatchSize = PersistenceInitializer.getConfigurationValue("SeqGenBatchSize");
      // Uses the SeqGenBatchSize configuration value when set, otherwise 300; a non-numeric value
      // throws NumberFormatException.
      return (seqGenBatchSize != null) ? Long.parseLong(seqGenBatchSize) : 300;
  }

  private static String getGeneratorName(JSONObject jsonObject) throws Exception {
      String generatorName = "";
      if(jsonObject != null){
          // The table and column names from the entry are mapped to their defined names before the
          // definitions are looked up.
          String definedTableName = MetaDataUtil.getDefinedTableName(jsonObject.getString("tableName"));
          String definedColumnName = MetaDataUtil.getDefinedColumnName(definedTableName, jsonObject.getString("columnName"));
          TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(definedTableName);
          ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(definedColumnName);
          generatorName = columnDefinition.getUniqueValueGeneration().getGeneratorName();
      }
      return generatorName;
  }
  
  private static List<ColumnDefinition> getUVHCols(TableDefinition tableDef) {
      List<ColumnDefinition> uvhCols = new ArrayList<ColumnDefinition>();
      List cols = tableDef.getColumnList();
      for(Object c : cols) {
          ColumnDefinition cd = (ColumnDefinition)c;
          // Only columns that have a unique value generation are kept.
          if(cd.getUniqueValueGeneration() != null) {
              uvhCols.add(cd);
          }
      }
      return uvhCols;
  }

  private static long getMaxValue(String tableName, String columnName) throws Exception {
      checkRelationalAPIInitialization();
      SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
      query.addSelectColumn(Column.getColumn(tableName, columnName).maximum());
      try (Connection con = RelationalAPI.getInstance().getConnection();
           DataSet ds = execute(query, con)) {
          // Only the first row is read, and 0 is returned when the query gives no row; the
          // connection and data set are closed by try-with-resources.
          while(ds.next()) {
              return ds.getAsLong(1);
          }
      }
      return 0;
  }
  private static DataSet execute(Query query,Connection con) throws Exception {
      checkRelationalAPIInitialization();
      return RelationalAPI.getInstance().executeQuery(query,con);
  }
  
  private static JSONObject getDiff(Object[] keys, Object[] values) throws JSONException {
      JSONObject diffObject = new JSONObject();
      // If the key and value arrays differ in length, an empty object is returned.
      if(keys.length == values.length) {
          for(int i=0;i<keys.length;i++) {
              diffObject.put(keys[i].toString(), values[i]);
          }
      }
      return diffObject;
  }

}
