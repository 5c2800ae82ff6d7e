/*
 * Rebuilds a full build file from a locally stored build plus a chain of delta files, publishing a
 * numeric outcome through DeltaService.publishResult and stopping the service. It first checks
 * that a source exists and is large enough, that the deltas together stay below the target figure,
 * that free space suffices and that the first delta's MD5 matches. The source is decompressed into
 * a temporary file by Native.zipcleaner, then each delta is applied by Native.deltaprocess2,
 * alternating between two temporary files until the last delta writes the final file into the app
 * folder. Preferences, the wake lock and the current source name are shared with the service
 * through its static accessors.
 */
package unnamed;

import com.garvanix.cmromdownloader.delta.DeltaInfo;
import com.garvanix.cmromdownloader.delta.Native;
import com.garvanix.cmromdownloader.services.DeltaService;
import com.garvanix.cmromdownloaderadfree.R;

import java.io.IOException;
import java.util.ArrayList;

public final class DeltaUpdateTask implements Runnable {
    final DeltaService service;
    final ArrayList deltas;

    public DeltaUpdateTask(DeltaService service, ArrayList deltas) {
	this.service = service;
	this.deltas = deltas;
    }

    @Override
    public final void run() {
	// Lowers this thread to background priority so the long decompression and patching do not
	// compete with foreground work.
	android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
	String buildFileName = LineageUtils.getBuildFileName().toLowerCase();
	FileHandle source = new FileHandle(DeltaService.getAppContext(service),
					   LineageUtils.appFolderName, 
					   buildFileName,
					   LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
	// Proceeds when a source name is already recorded or the build-named file exists; otherwise 0
	// is published.
	if (DeltaService.getSourceFileName(service) != null || source.exists()) {
	    // A source shorter than LineageUtils.getRequiredSpace() publishes 9.
	    if (source.length() >= LineageUtils.getRequiredSpace()) {
		// The last delta's creationTime value is the figure the summed delta sizes must stay
		// below; otherwise 1 is published.
		long targetBuildSize = ((DeltaInfo)deltas.get(deltas.size() - 1)).creationTime;
		long totalOtaDeltaSize = LineageUtils.sumDeltaSizes(deltas);

		if (totalOtaDeltaSize < targetBuildSize) {
		    LineageUtils.getRequiredSpace();
		    // Needs twice the source length plus all deltas plus a fixed 209715200-byte (200 MiB)
		    // margin; e.g. an 800 MiB source with 50 MiB of deltas needs more than 1850 MiB free,
		    // else 2 is published.
		    if (source.length() * 2 + totalOtaDeltaSize + 209715200
			< LineageUtils.getFreeSpace(
						    LineageUtils.getStoragePath(DeltaService.getAppContext(service),
										DeltaService.getPreferences(service)))) {
			if (!DeltaService.getLock(service).isHeld())
			    DeltaService.getLock(service).acquire();
			// Only the first delta file is hashed here; its file name comes from targetBuild and
			// its expected MD5 from description.
			DeltaInfo firstDelta = (DeltaInfo)deltas.get(0);
			String firstDeltaFileName = firstDelta.targetBuild;
			String expectedHash = firstDelta.description;
			FileHandle deltaFile = new FileHandle(DeltaService.getAppContext(service),
							      LineageUtils.folderPrefix + "temp",
							      firstDeltaFileName,
							      LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
			try {
			    String computedHash = HashUtils.computeMd5(deltaFile.openInputStream());
			    if (!expectedHash.equals(computedHash)) {
				// On mismatch the delta is removed, the error flag set, a purge request sent and 6
				// published.
				deltaFile.delete();
				DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", true).apply();
				LineageUtils.sendPurgeCacheRequest();
				DeltaService.publishResult(service, 6);
				service.stopSelf();
				return;
			    } else DeltaService.getPreferences(service).edit().putBoolean("md5ErrorsDeltaDownload", false).apply();
			}
			catch (Exception e) {
			    // Any failure opening or hashing the delta file is logged and reported as 7.
			    LineageUtils.appendLog(LineageUtils.logFilePath, "Error: " + e.getMessage());
			    e.printStackTrace();
			    DeltaService.publishResult(service, 7);
			    service.stopSelf();
			    return;
			}
			// Start constructing the update
			DeltaService.updateNotification(service, service.getString(R.string.applyingDeltaFiles));
			LineageUtils.appendLog(LineageUtils.logFilePath, "Applico delta");
			// Two fixed names in the temp folder; the loop alternates between them so each step's
			// output becomes the next step's input.
			String[] temporaryFiles = new String[]{
			    "tempfile1",
			    "tempfile2"
			};
			DeltaService.setTemporaryFiles(service, temporaryFiles);
			// Keeps a source name already recorded by the service; otherwise the first delta's
			// fileName is the local build to decompress.
			if (DeltaService.getSourceFileName(service) == null) 
			    DeltaService.setSourceFileName(service, ((DeltaInfo)deltas.get(0)).fileName);
			// Slot the next step writes to; the other slot, (index + 1) % 2, is its input.
			int fileToPatchIndex = 1;
			// Uncompress the rom file stored locally.
			FileHandle input = new FileHandle(DeltaService.getAppContext(service),
							  LineageUtils.appFolderName,
							  DeltaService.getSourceFileName(service),
							  LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
			// Temporary file receiving the uncompressed rom
			FileHandle firstTemporary = new FileHandle(DeltaService.getAppContext(service),
								   LineageUtils.folderPrefix + "temp",
								   temporaryFiles[0],
								   LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
			try {
			    // Starts from an empty temp file so stale data from an earlier run cannot remain
			    // in the decompressed output.
			    if (firstTemporary.exists()) firstTemporary.delete();
			    firstTemporary.createNew();
			}
			catch (IOException e) {
			    e.printStackTrace();
			    DeltaService.publishResult(service, 7);
			    service.stopSelf();
			    return;
			}
			// Decompresses the local build into tempfile1; only a result of 1 continues, anything
			// else publishes 7.
			int cleResult = Native.zipcleaner(input.getFileDescriptor(),
							  firstTemporary.getFileDescriptor(),
							  1);
			LineageUtils.printLog("cle result: " + cleResult);
			LineageUtils.appendLog(LineageUtils.logFilePath, "Result unzip: " + cleResult);
			if (cleResult == 1) {
			    int deltaCount = deltas.size();

			    for (int i = 0; i < deltaCount; i++) {
				// Cancellation is checked before each delta; a stopped service publishes 4 before
				// that delta is touched.
				if (!DeltaService.isRunning(service)) {
				    DeltaService.publishResult(service, 4);
				    service.stopSelf();
				    return;
				}
				DeltaInfo curDelta = (DeltaInfo)deltas.get(i);
				// Each step applies its own delta file.
				deltaFile = new FileHandle(DeltaService.getAppContext(service), LineageUtils.folderPrefix + "temp", curDelta.targetBuild, LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
				// With two deltas, step 0 reads temporaryFiles[0] (the decompressed build) and
				// writes temporaryFiles[1]; the index flips to 0, so step 1 reads
				// temporaryFiles[1] and, being last, writes the app-folder file.
				DeltaService.setSourceFileName(service, temporaryFiles[(fileToPatchIndex + 1) % 2]);
				FileHandle output;
				// Only the final step writes outside the temp folder, naming the file after the
				// last delta's downloadUrl value.
				if (i == deltaCount - 1)   output = new FileHandle(DeltaService.getAppContext(service), LineageUtils.appFolderName, curDelta.downloadUrl, LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
				else output = new FileHandle(DeltaService.getAppContext(service), LineageUtils.folderPrefix + "temp", temporaryFiles[fileToPatchIndex], LineageUtils.isInternalStorage(DeltaService.getPreferences(service)));
				if (output.exists()) {
				    if (!output.delete()) output.delete();
				}
				try {
				    output.createNew();
				}
				catch (IOException e) {
				    e.printStackTrace();
				    output.delete();
				    DeltaService.publishResult(service, 7);
				    service.stopSelf();
				    return;
				}
				LineageUtils.printLog("Inizio reconstruction delta");
				// Source, delta and output go in as detached descriptors; a result other than 1
				// triggers cleanup, removal of the partial output and a 7.
				int result = Native.deltaprocess2(new FileHandle(DeltaService.getAppContext(service), LineageUtils.folderPrefix + "temp", DeltaService.getSourceFileName(service), LineageUtils.isInternalStorage(DeltaService.getPreferences(service))).getFileDescriptor(),
								  deltaFile.getFileDescriptor(),
								  output.getFileDescriptor());
				LineageUtils.printLog("delta process result: " + result);
				LineageUtils.appendLog(LineageUtils.logFilePath, "Result dedelta: " + result);
				if (result != 1) {
				    DeltaCleaner.clean(DeltaService.getLock(service));
				    output.delete();
				    DeltaService.publishResult(service, 7);
				    service.stopSelf();
				    return;
				}
				// Flipped only after a successful step, so the file just written becomes the next
				// input.
				fileToPatchIndex = (fileToPatchIndex + 1) % 2;
			    }
			    DeltaCleaner.clean(DeltaService.getLock(service));
			    // The result name is saved as "nameFile", 5 is published, cleanupOldBuilds is
			    // given the new name and the retry counter is reset.
			    String resultFileName = ((DeltaInfo)deltas.get(deltas.size() - 1)).downloadUrl;
			    DeltaService.getPreferences(service).edit().putString("nameFile", resultFileName).apply();
			    DeltaService.publishResult(service, 5);
			    LineageUtils.cleanupOldBuilds(DeltaService.getAppContext(service), DeltaService.getPreferences(service), resultFileName);
			    DeltaService.getPreferences(service).edit().putInt("numberRetryDownloadLabel", 0).apply();
			    service.stopSelf();
			}
			else {
			    DeltaService.publishResult(service, 7);
			    service.stopSelf();
			}
		    } else {
			DeltaService.publishResult(service, 2);
			service.stopSelf();
		    }
		} else {
		    DeltaService.publishResult(service, 1);
		    service.stopSelf();
		}
	    } else {
		DeltaService.publishResult(service, 9);
		service.stopSelf();
	    }
	} else {
	    DeltaService.publishResult(service, 0);
	    service.stopSelf();
	}
    }
}
