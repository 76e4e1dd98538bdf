package mellevex.archive;

import mellevex.dcprocessing.StudyForwarder;
import mellevex.dotcom.Dotcom;
import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.DotcomDevice;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.StudyToolbox;
import mellevex.taskd.IMScriptContext;
import mellevex.util.Helper;
import mellevex.util.ReferenceCounter;
import mellevex.util.RepositoryHandler;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Vector;

/**
 *	This class is used in GetStream() to manage the side-effects 
 *	of sending a study.
 *	This is important in case of an exception while sending a study so that the
 *	study is in a consistent state and cleans itself up properly as if the 
 *	request never arrived, or transfers in some automated and repeatable way.
 */

class StudyRetriever {

	/**
	 * When m_target is set, every step but getFromLocalArchive returns at once, so no lock,
	 * storestate change or reference is made for that retrieve.
	 */
	String				m_study;
	String				m_device;
	String				m_target;

	String				m_user;

	/**
	 * Pending storestate.rec changes as option/value pairs, such as "--setstaged" then the device
	 * ID; they are applied in one modify call.
	 */
	Vector<String>					m_modStorestate;
	StoreState			m_storestate;
	String				m_stagedReference;
	String				m_ownerReference;
	String				m_getReference;
	boolean				m_isStoreStateLocked;
	boolean				m_isCompleted;

	/**
	 *	StudyRetriever's constructor
	 */

	StudyRetriever( String study, String device, String target, String user ){
		m_study =				study;
		m_device =				device;
		m_user =				user;
		m_storestate =			new StoreState( study );
		m_getReference =		null;
		m_isStoreStateLocked =	false;

		m_modStorestate =		new Vector<String>();
		m_stagedReference =		null;
		m_ownerReference =		null;
		m_isCompleted =			false;

		m_target =				target;
	}

	String getStudy(){
		return m_study;
	}

	String getDevice(){
		return m_device;
	}

	/**
	 *	Initialize. Needs to be called before issuing any of the other methods.
	 *	Will get a lock on the storestate.rec so no other thread can modify 
	 *	it before we are done with it. Will also create a reference to the 
	 *	study to prevent it from being deleted while getting it.
	 */

	void initRetrieve() throws IMException {

		IMEnv.debugLog( "StudyRetriever:initRetrieve() Study: " + m_study + " Device: " + m_device );

		if ( m_target != null )
			return;

		try {
			// The flag is set only after a successful lock, so cleanup never unlocks a lock this
			// object does not hold. A false return and any thrown error both give the same
			// exception.
			if ( m_storestate.lock() == false ){
				IMEnv.debugLog( "StudyRetriever: storestate.rec file of study " + m_study + " cannot be locked" );
				throw new IMException( "EXCEPTION_COULD_NOT_GET_LOCK", new String[]{ m_study } );
			}
			m_isStoreStateLocked =	true;
		} catch( Throwable e ){
			IMEnv.debugLog( "StudyRetriever: storestate.rec file of study " + m_study + " cannot be locked" );
			throw new IMException( "EXCEPTION_COULD_NOT_GET_LOCK", new String[]{ m_study } );
		}

		// Load and backup happen under the lock. The backup is what cleanup restores after a
		// failed retrieve.
		m_storestate.load();
		m_storestate.backup();

		/*
		 *	If the request comes from an end user, no reference is created
		 */

		if ( m_device.indexOf( '@' ) == -1 )
			return;

		// Only devices with an '@' in the ID get a GET reference, for example
		// "archive_PACS1@host_get".
		m_getReference = "archive_" + m_device + "_get";

		if ( ReferenceCounter.createReference( "STUDYDIR", m_study, m_getReference ) == true )
			IMEnv.debugLog( "createReference(\"STUDYDIR\"," + m_study + ",\""+ m_getReference + "\") returned: true" );
		else {
			IMEnv.debugLog( "createReference(\"STUDYDIR\"," + m_study + ",\""+ m_getReference + "\") returned: false" );
			// If creation failed, the name is cleared so removeGetReference never removes a
			// reference this object did not create.
			m_getReference =	null;
		}

	}

	/**
	 *	This will set few flags when we know who initiated the GetStream.
	 *	Should be called once the requesting peer is known.
	 */

	void peerDependentSettings( Properties peerProperties ){

		if ( m_target != null )
			return;

		if ( peerProperties == null )
			return;

		String srcDevice =	peerProperties.getProperty( "ID" );

		if ( srcDevice == null )
			return;

		IMEnv.debugLog( "StudyRetriever: Request from  " + srcDevice );

		// Only a requester that is not the owner device gets the staged flag. The 'child_'
		// reference is only named here; it is created after the storestate.rec is modified.
		if ( srcDevice.equals( m_storestate.getAttribute( "OwnerDevice" ) ) == false ){
			m_modStorestate.add( "--setstaged" );
			m_modStorestate.add( srcDevice );

			/*
			 *	If the requesting device is not database-only, a 'child_' reference will be created,
			 *	preventing the object from being deleted as long as in production use
			 */

			DotcomDevice sd = DotcomConfig.getConfig().getDevice( srcDevice );
			// An unknown device (null) gets no staged reference, just like a database-only one.
			if( sd != null && sd.isDbOnly() == false ) {
				m_stagedReference =	"child_" + srcDevice;
			}
		}

	}


	/**
	 *	This sets the StageState, ProcessMode and OwnerDevice if needed.
	 *	returns true if the GetStream() has to continue processing,
	 *	and false if the processing is done.
	 *	Also unlocks the storestate.rec, nobody messes with it afterwards.
	 *	@param	hasChild	should be true if a parent device exists known to the archive.
	 */

	boolean createOrUpdateStoreState( String ownerDevice, boolean hasChild ) throws IMException {

		if ( m_target != null )
			return true;

		/*
		 *	If this is a new study or if we got a delete request for the study,
		 *	we have to set up a new storeState
		 */

		if ( "Deleted".equals( m_storestate.getAttribute( "ProcessMode", "Deleted" ) )
			&&
			"None".equals( m_storestate.getAttribute( "StageState", "None" ) )	)
		{

			IMEnv.debugLog( "StudyRetriever::createStoreState() The study isn't here and didn't get from archive yet" );

			String processModeInit =	IMEnv.getConfigProperty( IMEnvBase.getEnv( "CONF" ) + "/self.rec", "ProcessMode", "Process" );

			// These are appended after any "--setstaged" pair from peerDependentSettings, so both
			// go into the same modify call.
			m_modStorestate.add( "--processmode" );
			m_modStorestate.add( processModeInit );
			m_modStorestate.add( "--stagestate" );
			m_modStorestate.add( "Staged" );

			/*
			 *	If ownerDevice is null this is not a forwarded study
			 */

			IMEnv.debugLog( "StudyRetriever::createStoreState() OwnerDevice in the storestate.rec: [" + m_storestate.getAttribute( "OwnerDevice" ) + "]" );
			IMEnv.debugLog( "StudyRetriever::createStoreState() ownerDevice parameter: [" + ownerDevice + "]" );

			if ( null == m_storestate.getAttribute( "OwnerDevice" ) )
			{
				m_modStorestate.add( "--retrieved" );
				m_modStorestate.add( "yes" );
				if (  ownerDevice == null ){
					m_modStorestate.add( "--owner" );
					m_modStorestate.add( "yes" );
				} else { 
					m_modStorestate.add( "--setowner" );
					m_modStorestate.add( ownerDevice );

					/* Here the ownerDevice is not necessarily an immediate parent device
					 * (may be an upper level device), as we are trying to keep the object 
					 * on the parent as long as it is in our cache, so the parent is also notified
					 */

					m_ownerReference =	"child_" + ownerDevice;
					IMEnv.debugLog( "StudyRetriever::createStoreState() ownerReference has been set for " + m_study + " :: " + m_ownerReference );

				}
			}

			// The order is modify, then create the reference, then unlock. The staged reference is
			// only made once the new state is written.
			m_storestate.modify( m_modStorestate );

			/*
			 * A staged reference was requested: create the 'child_' reference
			 * so the study is not deleted as long as in use
			 */

			if( m_stagedReference != null )
				ReferenceCounter.createReference( "STUDYDIR", m_study, m_stagedReference );

			// The lock is released before the user file is written and before the early false
			// return.
			m_storestate.unlock();
			m_isStoreStateLocked =	false;

			Helper.writeTextFile( StudyToolbox.getStudyDir( m_study ) + "/.info/user", m_user );

			return false;
		}

		IMEnv.debugLog( "StudyRetriever::createStoreState() The study is here, or someone already asked for it" );

		/*
		 *	In this case, someone is taking care of the request or it has already been serviced
		 *	so all we need to do is:
		 *		set an additional stage flag
		 *		unlock the storestate.rec
		 *		check if we have everything we need in the archive
		 */

		if ( m_modStorestate.isEmpty() == false ){
			// Only the peer-dependent changes are written here; ProcessMode and StageState stay as
			// they are.
			m_storestate.modify( m_modStorestate );

			/*
			 * A staged reference was requested: create the 'child_' reference
			 * so the study is not deleted as long as in use
			 */

			if( m_stagedReference != null )
				ReferenceCounter.createReference( "STUDYDIR", m_study, m_stagedReference );
		}

		m_storestate.unlock();
		m_isStoreStateLocked =	false;

		/*
		 *	Here we really get only here to figure out if we have to do anything
		 */

		m_isCompleted =			hasChild == false || "None".equals( m_storestate.getAttribute( "StageState", "None" ) );
	
		return true;
	}

	/**
	 *	generate a request to the Owner device in case of forwarded studies
	 *	and ask that device to forward the study to this archive
	 *	Even if this is the owner we'll find out about it later
	 */

	void checkGetFromOwnerDevice(	IMSession				session, 
		                                IMScriptContext 			context			) throws IMException {

		if ( m_target != null )
			return;

		/*
		 *	Leave here if we have already forwarded or if no owner was found
		 */

		if ( m_isCompleted == true ){
			IMEnv.debugLog( "StudyRetriever::checkGetFromOwnerDevice() " + m_study + " has already been completed " );
			return;
		}

		if ( DotcomConfig.selfDevice().isDbOnly() == true )
			return;

		/*
		 *	In the meantime a child may have asked for this study. We don't
		 *	need to start the process of getting this study from our owner device 
		 *	when we already have received a study forward request
		 */

		IMEnv.debugLog( "StudyRetriever::checkGetFromOwnerDevice() ownerReference for " + m_study + " is " + m_ownerReference );

		// A set owner reference means this call set the owner in the storestate.rec, so no forward
		// request is sent.
		if ( m_ownerReference != null )
			return;


		String ownerDevice =	m_storestate.getAttribute( "OwnerDevice" );

		if ( ownerDevice == null )
			return;

		IMEnv.debugLog( "StudyRetriever::checkGetFromOwnerDevice() ownerDevice in storestate.rec is " + ownerDevice );

		try {
			Properties	propsHttpPost =		null;
			// Without a script context, no job context is posted and the request carries no POST
			// properties.
			if ( context != null ){
				propsHttpPost = new Properties();
				context.addJobContextTo( propsHttpPost );
			}

			String ret =	Dotcom.getHttpPage( ownerDevice, "/archive/fwd2parent.jsp?study=" + Helper.URLEncode( m_study ), null, propsHttpPost, null );

			// A null reply or one not starting with "OK" counts as a failed forward.
			if ( ret == null || ret.startsWith( "OK" ) == false )
				throw new IMException( "EXCEPTION_FORWARDING_STUDY_FROM_OWNER", new String[]{ m_study, ownerDevice } );

		} catch( IMException e ){
			// Rethrown as is, so the catch-all below does not wrap it again.
			throw e;
		} catch( SQLException e ){
			throw new IMException( "EXCEPTION_DETERMINING_OWNER", new String[]{ e.getMessage() } );
		} catch( Throwable e ){
			throw new IMException( "EXCEPTION_CHECKING_OWNER", new String[]{ e.getMessage() } );
		}

		/*
		 *	The study has been forwarded. Record that fact.
		 */

		m_isCompleted =		true;
	}

	/**
	 *	Returns true if we should not getfrom a child queue device.
	 *	It is already there OR it is being forwarded from its owner device.
	 */

	boolean isCompleted(){
		return m_isCompleted;
	}

	/**
	 *	Receives the state of the study and remembers it
	 */

	void setCompleted( boolean isCompleted ){
		m_getReference =	null;
		m_isCompleted =		isCompleted;
	}

	/**
	 *	get the study, through another Enterprise Archive or Query/Retrieve
	 */

	void getFromLocalArchive( IMScriptContext context ) throws IMException {
		IMEnv.debugLog( "StudyRetriever::getFromLocalArchive()" );

		try {
			// No '@' only logs. A leading '@' starts an archive Get task, which needs a non-null
			// context. Otherwise the part before '@' is the QR device, for example "PACS1@host"
			// gives "PACS1".
			int atIndex =		m_device.indexOf( "@" );

			if ( atIndex == -1 ){

				Syslog.debugLog( "StudyRetriever::getFromLocalArchive()", "Retrieve from local Enterprise Archive to a child server" );
			} else if ( atIndex == 0 ){
				StringBuffer command = new StringBuffer( 256 );
				command.append( Helper.convertPathForJavaTask( IMEnvBase.getEnv( "ARCHIVE_HOME" ) ) ).append( ".Get" );
				command.append( " -s \"" ).append( m_study ).append( "\"" );
				context.createChildTask( "ARCHIVE_GET_STUDY", command.toString(), "class" );
			} else {

				String qrDeviceId =	m_device.substring( 0, atIndex );
				if ( "".equals( qrDeviceId ) )
					throw new IMException( "Invalid QR device ID" );

				// With a target, the study is retrieved to that target instead of to SELF.
				String targetArg = " -d \"SELF\"";
				if( m_target != null )
					targetArg = " -a " + shellQuote( m_target );

				String cmd =		IMEnvBase.getEnv( "QR_HOME" ) + "/retrieve.sh -h " + shellQuote( qrDeviceId ) + targetArg + " -s " + shellQuote( m_study );
				// The task releases the GET reference when it has finished.
				if ( m_getReference != null )
					cmd +=	" -r " + shellQuote( m_getReference );
				String destParent =	null;

				if ( m_user != null ){
					// Only users other than "autoretriever" get the prior-retrieve parent task;
					// any user is passed on with -u.
					if ( "autoretriever".equals( m_user ) == false )
						destParent =	"DELTA_QR_RETRIEVE_PRIOR";
					cmd +=	" -u " + shellQuote( m_user );
				}

				context.createChildTask( "QR_RETRIEVE", cmd, "sh", destParent );
			}

		} catch( Throwable e ){
			IMEnv.debugLog( "StudyRetriever::getFromLocalArchive() Error when getting study from archive [" + e.getMessage() + "]" );
			throw new IMException( "EXCEPTION_GETTING_STUDY_FROM_ARCHIVE", new String[]{ e.getMessage() } );
		}

		// The GET reference is dropped without being removed, so cleanup will not remove it later.
		// Marking the retrieve completed also stops cleanup from restoring the storestate.rec.
		m_getReference =	null;
		m_isCompleted =		true;
	}

	/**
	 *	Ask the reindexer to conditionally reindex the entire study and do a forward study after reindexing has finished
	 */

	void reindexAndForwardExistingObjects( IMScriptContext context, Properties peerProperties ) throws IMException {

		if ( m_target != null )
			return;

			String path =			RepositoryHandler.getLocation( RepositoryHandler.DATA, m_study );
			File dir =				new File( path );
			int cntObjects =		0;
			int cntUnreferencedObjects = 0;

			String [] filenames =	dir.list();
			if ( filenames != null ) {
				for (int i = 0; i < filenames.length; i++){
					// Names starting with '.' (such as .info) are not objects and are not counted.
					if (filenames[ i ].startsWith( "." )){
					} else {
						cntObjects++;												//	checking that all the objects referenced from db or from dcreg
						ReferenceCounter counter = new ReferenceCounter( "OBJECTFILE", m_study + "/" + filenames[ i ] );
						counter.load();
						if ( !counter.containsReferrer( "database" ) && !counter.containsReferrer( "dcreg" ) )
							cntUnreferencedObjects++;
					}
				}
			}

			//** If the check confirms that all the objects referenced from db or from dcreg, remove the GET reference to the study
			//** If there are any objects in the directory that not referenced from any place we do reindex and forward
			//*** If the directory is empty / 'wiped out' only the GET reference is in place
			//	Do the following : (reindex and forward ) > remove the reference :: remove the reference to reindex and forward again later

			boolean allObjectsReferenced = ( cntObjects > 0 && cntUnreferencedObjects == 0 );

			if ( allObjectsReferenced ) {
				
				removeGetReference();
				
			} else if ( cntUnreferencedObjects != 0 ) {

				try {

					IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() Reindex existing objects of " + m_study );

					String [] params =	new String[ 5 ];
					String [] envs =	new String[ 1 ];

					params[ 0 ] =		IMEnvBase.getEnv( "CASES_HOME" ) + "/reindexStudy.sh";
					params[ 1 ] =		"-b";			//	reindex in the background.
					params[ 2 ] =		"-m";			//	reindex missing or modified objects only
					params[ 3 ] =		"-e";			//	on the study only
					params[ 4 ] =		m_study;
					envs[ 0 ] =			"HOME=" + IMEnvBase.getEnv( "HOME" );

					IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() start reindexing " + m_study + " in the background" );
					Helper.runCommand( params, envs );
					IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() reindex returned" );

					// The GET reference is removed only after the reindex command returns; if it
					// throws, the reference is kept for cleanup.
					removeGetReference();

				} catch( Throwable e ){
					IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() Error when reindexing existing objects [" + e.getMessage() + "]" );
					throw new IMException( "EXCEPTION_REINDEX_OBJECTS", new String[]{ e.getMessage() } );
				}
			
			}

		if ( peerProperties != null ){

			String srcDevice =	peerProperties.getProperty( "ID" );

			/**
			 *				If a CWL has sent a study-get request, do not physically forward the objects, 
			 *				as it already has them; nor to a requester that is not a known device
			 */

			DotcomDevice dd =	DotcomConfig.getConfig().getDevice( srcDevice );
			if ( dd == null || dd.isDbOnly() == true ){
				IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() Retrieve is initiated from CWL parent; do not forward existing objects of " + m_study + " to " + srcDevice );
				return;
			}

			try {
				IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() Forward existing objects of " + m_study + " to " + srcDevice );
				// The stale prp file for this peer is deleted before the study is forwarded to it
				// again.
				File file =	new File( path + "/.info/prp." + srcDevice );
				if ( file.exists() == true )
					file.delete();

				// The forward reason is "retrieve", or "retrieve/<user>" when a user is known.
				StudyForwarder.forwardStudy( context, m_study, srcDevice, "retrieve" + ( m_user == null ? "" : "/" + m_user ), false, null );
				IMEnv.debugLog( "StudyRetriever: forward returned" );
			} catch( Throwable e ){
				IMEnv.debugLog( "StudyRetriever::reindexAndForwardExistingObjects() Error when forward study to " + srcDevice + " [" + e.getMessage() + "]" );
				throw new IMException( "EXCEPTION_FORWARD_STUDY", new String[]{ srcDevice, e.getMessage() } );
			}
		}

		// Only the fully referenced, non-empty case counts as completed. After a reindex, a later
		// failure still makes cleanup restore the state.
		m_isCompleted =		allObjectsReferenced;
	}

	/**
	 *	Quotes a value as a single shell word.
	 */

	private static String shellQuote( String value ){
		// Example: O'Brien becomes 'O'\''Brien'. The value must not be null.
		return "'" + value.replace( "'", "'\\''" ) + "'";
	}

	void removeGetReference(){
		if ( m_getReference != null ) {
			IMEnv.debugLog( "removeReference(\"STUDYDIR\"," + m_study + ",\"" + m_getReference + "\")" );
			ReferenceCounter.removeReference( "STUDYDIR", m_study, m_getReference );
			m_getReference =	null;
		}
	}


	/**
	 *	Cleanup after the GetStream() has finished.
	 *	Removes all temporary references that are set during the processing of the
	 *	GetStream, and unlocks the storestate.rec lock.
	 */

	void cleanup( boolean isExceptionThrown ){

		if ( m_target != null )
			return;

		/*
		 *	If an exception occured, restore the storestate file, remove references if any
		 */

		if ( isExceptionThrown && m_isCompleted == false ){
			m_storestate.restore();					// revert StoreState

			/*
			 * Remove reference on parent if exception occured, so the study can be deleted
			 */

			if ( m_stagedReference != null )
				ReferenceCounter.removeReference( "STUDYDIR", m_study, m_stagedReference );

			if ( m_ownerReference != null )
				ReferenceCounter.removeReference( "STUDYDIR", m_study, m_ownerReference );

			removeGetReference();			// remove the GET reference, if any
		}

		// The storestate.rec is unlocked whenever it is still held, whether or not an exception
		// occurred.
		if ( m_isStoreStateLocked )
			m_storestate.unlock();
	}

}
