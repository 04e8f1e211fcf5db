/*
 * Runs the patch install and revert sequences for the update tool, with subclasses adding work
 * through the pre and post hooks. Each final driver calls a pre-hook, initializes persistence,
 * does its own patch work, stops the database, and then calls a post-hook with the resulting
 * status. All outcomes fold into one int: 1 continues or succeeds, and 9 (or the halt value on
 * revert) reports failure. Before its schema steps, install rejects PostgreSQL below 9.4 and
 * records the old crypt tag, crypt algorithm and DB password as product stats. Two static flags
 * carry failure from the patch steps back to the drivers.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.postgres.PostgresUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.ConsoleOut;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

/**
 * This Class Provides the Default Implementation for the {@link PrePostProcessInterface}
 * interface. All the modules can extend this Class, to add any pre/post-processing 
 * logics supposed to be done before/after installing the Patch.
 */
public class DefaultPreProcessor implements PrePostProcessInterface {

	private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());

	String backUpDir = null;

	String errorMessage = "Error occured...";
	/**
	 * Static, so a failure marked by installPatch or revertPatch on any instance is seen by every
	 * instance in the same JVM.
	 */
	private static boolean isInstallPatchFailed = false;
	private static boolean isRevertPatchFailed = false;

	public String getErrorMsg() {
		return errorMessage;
	}

	public Object[] getFilesToModify() {
		return null;
	}

	/**
	 * Subclass hook; any return other than 1 makes install return that value at once, before
	 * initialization or any database access.
	 */
	public int preInstall(Properties properties) throws Exception {
		//add any pre-processing logics
		return 1;
	}

	/**
	 * Subclass hook run after the database has been stopped; it receives the final status, and an
	 * exception from it turns a status of 1 into 9.
	 */
	public void postInstall(Properties properties, int returnVal) throws Exception {
		//add any post-processing logics
	}

	public final int install(Properties properties) {
		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: install");
		// -1 is the sentinel for "keep going"; any other value set before the patch steps ends the
		// run early.
		int returnVal = -1;
		try {
			LOGGER.log(Level.INFO, "Invoking preInstall() method.");
			int preReturn = this.preInstall(properties);
			if(preReturn != 1){
				return preReturn;
			}
		} 
		catch(Exception e){
			e.printStackTrace();
			// A throwing pre-hook yields 9 without initializing anything, so no stopDB is needed
			// on this path.
			return 9;
		}
		try {
			//initialize for install
			if (!UpdateManagerUtil.initializeForInstall(properties)) {
				// A false result from initialization is reported as 1, not 9, after the database
				// is stopped below.
				returnVal = 1;
			}
			// Runs even when initialization returned false; its UnsupportedOperationException for
			// an old PostgreSQL lands in the catch and yields 9.
			checkPostgresVersion();
		} 
		catch(Exception e){
			//mic key error - need to stop the installation
			LOGGER.log(Level.INFO, "Exception occured while initializing");
			e.printStackTrace();
			returnVal = 9;
		}
		// Any non-sentinel value means initialization ended the run, so the database is stopped
		// and the value returned without calling postInstall.
		if(returnVal != -1){
			try {
				PersistenceInitializer.stopDB();
			} 
			catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
			return returnVal;
		}
		// Reads the live adapter's DB properties, so it must run before the finally block below
		// stops the database.
		loadOldEncryptionValues();

		try{
			installPatch(properties);
			// installPatch also rethrows, but the flag still catches a failure when an overriding
			// installPatch calls this one and swallows its exception.
			if(isInstallPatchFailed){
				returnVal = 9;
			}
			else{
				returnVal = 1;
			}
		} 
		catch(Exception e){
            e.printStackTrace();
			returnVal = 9;
		}
		finally {
			try {
				PersistenceInitializer.stopDB();
			} 
			catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
		}

		try {
			LOGGER.log(Level.INFO, "Invoking postInstall() method");
			this.postInstall(properties, returnVal);
		} 
		catch(Exception e){
			e.printStackTrace();
			// Only a success is downgraded; an existing failure code such as 9 is kept as is.
			if(returnVal == 1){
				returnVal = 9;
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: install");
		return returnVal;
	}

	/**
	 * Stores the current crypt settings under "old" stat keys, falling back to
	 * MLITE_ENCRYPT_DECRYPT and des when the configuration has none, clears any
	 * ENCRYPTED_KEY_HANDLED_ONCE stat, and saves the adapter's current password.
	 */
	private void loadOldEncryptionValues() {
		String cryptTag = PersistenceInitializer.getConfigurationValue("CryptTag");
		cryptTag = cryptTag == null ? "MLITE_ENCRYPT_DECRYPT" : cryptTag;
		UpdateManager.setProductStats("oldCryptTag", cryptTag);
		String cryptAlgo = PersistenceInitializer.getConfigurationValue("cryptAlgo");
		cryptAlgo = cryptAlgo == null ? "des" : cryptAlgo;
		UpdateManager.setProductStats("oldCryptAlgo", cryptAlgo);
		if(UpdateManager.getProductStat("ENCRYPTED_KEY_HANDLED_ONCE") != null){
			UpdateManager.removeProductStat("ENCRYPTED_KEY_HANDLED_ONCE");
		}
		UpdateManager.setProductStats("oldPassword", RelationalAPI.getInstance().getDBAdapter().getDBProps().getProperty("password"));
	}

	/**
	 * Checks only when DBName is postgres; other databases pass without opening a connection.
	 */
	private void checkPostgresVersion() throws SQLException {
		String dbName = PersistenceInitializer.getConfigurationValue("DBName");
		if(dbName.equals("postgres")){
			Connection con = null;
			try{
				con = RelationalAPI.getInstance().getConnection();
				DatabaseMetaData dbmd = con.getMetaData();
				LOGGER.log(Level.INFO, "Postgres version ::: {0}", dbmd.getDatabaseProductVersion());
				// Builds major.minor as a float: major 9 and minor 3 give 9.3, which is below 9.4
				// and rejected, while 10 and 0 give 10.0 and pass.
				Float dbVer = new Float(dbmd.getDatabaseMajorVersion()+"."+dbmd.getDatabaseMinorVersion());
				if(dbVer < new Float("9.4")){
					String errMsg = "Trying to connect to a incompatible PostgreSQL "+dbmd.getDatabaseProductVersion()+" Only PostgreSQL versions 9.4 and above are supported";
					// The message is shown as a dialog in GUI mode or printed to the console
					// otherwise, and is then thrown in both cases.
					if(UpdateManager.isGUI()){
						JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), errMsg, "Error", JOptionPane.ERROR_MESSAGE);
					}
					else{
						ConsoleOut.println(errMsg);
					}
					throw new UnsupportedOperationException(errMsg);
				}
			}
			finally{
				// The connection is closed in finally, so it is released even when the version
				// check throws.
				if(con != null){
					con.close();
				}
			}
		}
		else{
			LOGGER.info("DB is not postgres. So, not validating.");
		}
	}


	/**
	 * Applies the schema changes needed before installing the patch.
	 * @param properties 
	 * 			properties of the current update operation.
	 */
	public void installPatch(Properties properties) throws Exception {
		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: installPatch");
		try{

			//change the schema of extension to default
			changeSchemaForExtensions();

            //add a column to metadata table
            add_TableDetails_ISTEMPLATE_column();

			//add the VALUE_DATATYPE column in the RelationalCriteria table
			add_RelationalCriteria_Value_DataType_column();

			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: installPatch");
		} 
		catch(Exception e){
			isInstallPatchFailed = true;
			e.printStackTrace();
			throw e;
		} 
	}

    /**
     * Acts only when the database is PostgreSQL and the server is started by the product
     * (StartDBServer is true); otherwise nothing is changed.
     */
    protected void changeSchemaForExtensions() throws SQLException, DataAccessException {
        if(PersistenceInitializer.getConfigurationValue("DBName").equals("postgres") && PersistenceInitializer.getConfigurationValue("StartDBServer").equals("true")) {
            PostgresUtil.changeSchemaForExtensions();
        }
    }

	/**
	 * Asks JDBC metadata for the column, with null catalog and schema so every schema is searched;
	 * a single matching row is enough to return true.
	 */
	private boolean isColumnExistsInDB(String tableName,String columnName) throws SQLException{
		boolean isColumnAlreadyExists = false;
		Connection c = null;
		ResultSet rs = null;
		RelationalAPI rel = RelationalAPI.getInstance();
		try{
			c = rel.getConnection();
			DatabaseMetaData dbmd = c.getMetaData();
			String dbSpecificTableName = rel.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
			String dbSpecificColumnName = rel.getDBAdapter().getSQLGenerator().getDBSpecificColumnName(columnName);
			
			// When the SQL generator leaves a name unchanged, the name is lower-cased before the
			// lookup, so RelationalCriteria is searched as relationalcriteria; a name the
			// generator alters is searched in its given form.
			String newTableName = dbSpecificTableName.equals(tableName) ? tableName.toLowerCase(Locale.ENGLISH) : tableName;
			String newColumnName = dbSpecificColumnName.equals(columnName) ? columnName.toLowerCase(Locale.ENGLISH) : columnName;
			
			rs = dbmd.getColumns(null, null, newTableName, newColumnName);
			if(rs.next()){
				isColumnAlreadyExists = true;
			}
		}
		finally {
			if(rs != null)
				rs.close();
			if(c != null)
				c.close();
		}
		return isColumnAlreadyExists;
	}

	/**
	 * Adds the column in two steps and in this order: it first alters the physical table, then
	 * writes the matching entries to the metadata tables from the same AlterTableQuery.
	 */
	private void add_RelationalCriteria_Value_DataType_column() throws SQLException, MetaDataException, QueryConstructionException, DataAccessException {
		String tableName = "RelationalCriteria";
		String columnName = "VALUE_DATATYPE";
		boolean isColumnAlreadyExists = isColumnExistsInDB(tableName, columnName);
		if(!isColumnAlreadyExists){
			LOGGER.info("Going to add VALUE_DATATYPE column in RelationalCriteria table");
			// The column definition comes from the already loaded metadata, so it must be defined
			// there even though the physical table lacks it.
			ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName(tableName).getColumnDefinitionByName(columnName);
			AlterTableQuery atq = new AlterTableQueryImpl(tableName);
			atq.addColumn(cd);
			//add in the database
			RelationalAPI rel = RelationalAPI.getInstance();
			LOGGER.info("Going to execute :: "+rel.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq));
			rel.alterTable(atq);
			//Update the metadata tables
			DataObject dao = SchemaBrowserUtil.alterTableDefinition(atq);
			DataAccess.update(dao);
		}
	}

    /**
	 * Adds the ISTEMPLATE column entry of TableDetails to the metadata tables, if it is not present.
	 *
	 * @throws java.sql.SQLException
	 * @throws com.adventnet.db.persistence.metadata.MetaDataException
	 * @throws com.adventnet.ds.query.QueryConstructionException
	 * @throws com.adventnet.persistence.DataAccessException
	 */
	protected void add_TableDetails_ISTEMPLATE_column() throws SQLException, MetaDataException, QueryConstructionException, DataAccessException {
        // Reads the metadata tables rather than the physical schema: it selects the ColumnDetails
        // row for ISTEMPLATE, joined to TableDetails on TABLE_ID and filtered to the TableDetails
        // table.
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnDetails"));
        sq.addSelectColumn(Column.getColumn(null, "*"));
        sq.addJoin(new Join("ColumnDetails", "TableDetails", new Criteria(Column.getColumn("ColumnDetails", "TABLE_ID"), Column.getColumn("TableDetails", "TABLE_ID"), 0), 1));
        Criteria cri1 = new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), "TableDetails", 0);
        Criteria cri2 = new Criteria(Column.getColumn("ColumnDetails", "COLUMN_NAME"), "ISTEMPLATE", 0);
        sq.setCriteria(cri1.and(cri2));
		LOGGER.log(Level.INFO, "Going to execute :: {0}", RelationalAPI.getInstance().getSelectSQL(sq));
		DataObject dobj = DataAccess.get(sq);
        // Unlike the RelationalCriteria step, no alterTable is issued here; only the metadata
        // tables receive the ISTEMPLATE column entry.
        if(dobj.getRow("ColumnDetails") == null) {
            ColumnDefinition cd = MetaDataUtil.getTableDefinitionByName("TableDetails").getColumnDefinitionByName("ISTEMPLATE");
            AlterTableQuery atq = new AlterTableQueryImpl("TableDetails");
            atq.addColumn(cd);
            DataObject alterDO = SchemaBrowserUtil.alterTableDefinition(atq);
            // An empty alteration result leaves the metadata untouched.
            if (!alterDO.isEmpty()) {
			LOGGER.log(Level.INFO, "Goint to add entry for column in metadata table \n {0}", alterDO);
			DataAccess.update(alterDO);
            }
		}
	}


	/**
	 * Return true if the custom classes and customizations/modules files are to be backed up
	 * @return boolean
	 */
	public boolean isFilesToBeBackedUp(){
		return true;
	}

	/**
	 * Add any pre-processing logics for revert operation <br>
	 * @param properties
	 * @return value indicating the status.FAILURE/HALT can be returned during error
	 */
	public int preRevert(Properties properties) throws Exception {
		//		add any pre-processing logics
		return 1;
	}

	/**
	 * Add any post-processing logics for revert operation <br>
	 * @param properties
	 * @param returnVal status of the revert operation
	 */
	public void postRevert(Properties properties, int returnVal) throws Exception {
		//		add any post-processing logics
		String serverHome = UpdateManagerUtil.getServerDir();
		// Restores the fixes folder from the backup directory into the server home after a revert;
		// if the backup has no fixes folder, nothing is moved.
		Path srcDirPath = Paths.get(serverHome, UpdateManagerUtil.getBackUpDir(),"fixes");
		File srcDir = srcDirPath.toFile();
		Path destDirPath = Paths.get(serverHome, "fixes");
		File destDir = destDirPath.toFile();
		if(srcDir.exists()){
			UpdateManagerUtil.moveFolder(srcDir, destDir);
		}
	}

	/**
	 * Returns HALT On Revert Error and Updates The Migration Status
	 */
	public final int revert(Properties properties) {
		LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revert");
		int returnVal = -1;
		try {
			LOGGER.log(Level.INFO, "Invoking preRevert() method.");
			int preReturn = this.preRevert(properties);
			if(preReturn != 1){
				return preReturn;
			}
		} 
		catch(Exception e){
			e.printStackTrace();
			// Unlike install, a throwing pre-hook returns UpdateManagerUtil.halt() rather than 9.
			return UpdateManagerUtil.halt();
		}
		try {
			//initialize for revert - mic key
			if (!UpdateManagerUtil.initializeForRevert(properties)) {
				// A false result from initialization is reported as 1 after stopping the database,
				// and postRevert is skipped.
				returnVal = 1;
			}
		} 
		catch(Exception e){
			e.printStackTrace();
			LOGGER.log(Level.INFO, "Returning from :: DefaultPreProcessor :: Exception while initializing MicKey in revert");
			returnVal = UpdateManagerUtil.halt();
		}
		if(returnVal != -1){
			try {
				PersistenceInitializer.stopDB();
			} 
			catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
			return returnVal;
		}
		try {
			revertPatch(properties);
			if(isRevertPatchFailed){
				returnVal = UpdateManagerUtil.halt();
			}
			else{
				LOGGER.log(Level.INFO, "Updating Migration Status");
				// Status 7 is written only on success and before the finally block stops the
				// database; the log names it MIGRATION_COMPLETED.
				UpdateManagerUtil.updateStatus(7);
				LOGGER.log(Level.INFO, "Updated Migration Status :: MIGRATION_COMPLETED");
				returnVal = 1;
			}
		} catch(Exception e){
			e.printStackTrace();
			returnVal = UpdateManagerUtil.halt();
		}
		finally {
			try {
				PersistenceInitializer.stopDB();
			} 
			catch(Exception e){
				LOGGER.info("Error occured While StopDB :: ");
				e.printStackTrace();
			}
		}
		try {
			LOGGER.log(Level.INFO, "Invoking postRevert() method");
			this.postRevert(properties, returnVal);
		} 
		catch(Exception e){
			e.printStackTrace();
			// A failing postRevert downgrades success to 9, not to the halt value used elsewhere
			// in revert.
			if(returnVal == 1){
				returnVal = 9;
			}
		}
		LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revert");
		return returnVal;
	}


	/**
	 * Adds the PPM backup entry for the revert operation.
	 * @param properties
	 * @throws Exception
	 */
	public void revertPatch(Properties properties) throws Exception {
		try{
			LOGGER.log(Level.INFO, "Entering Into :: DefaultPreProcessor :: revertPatch");
			// On failure the flag is set and the exception is rethrown, so revert sees both and
			// returns the halt value.
			UpdateManagerUtil.addPPMBackupEntry();
			LOGGER.log(Level.FINE, "Added PPM Backup Entry");
			LOGGER.log(Level.INFO, "Returning From :: DefaultPreProcessor :: revertPatch");
		} 
		catch(Exception e){
			isRevertPatchFailed = true;
			e.printStackTrace();
			throw e;
		} 
	}
}
