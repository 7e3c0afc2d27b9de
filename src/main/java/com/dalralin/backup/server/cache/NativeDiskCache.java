/*
 * Caches one NativeDiskCacheEntry per NativeDisk volume and maps local paths to volumes through
 * pathMap, so several paths on the same volume share one entry. update walks the storage disk
 * paths from ServerFacade, resolves unknown paths with NativeDisk.getVolume and refreshes known
 * volumes' entries. getCacheEntry(String) does the same resolution for one caller-supplied path
 * but throws CacheUpdateException where update only logs. removeCacheEntry drops a path and drops
 * its volume's entry only once no other path maps to that volume.
 */
package com.dalralin.backup.server.cache;

import com.dalralin.backup.server.facade.ServerFacade;
import com.dalralin.nat.NativeDisk;
import com.dalralin.nat.NativeException;
import com.dalralin.nat.VolumeNotFoundException;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class NativeDiskCache extends BaseCache<NativeDisk> {	
	/**
	 * Matches a lowercase Windows drive path such as c:\data: group 1 is the letter and group 2 is
	 * the colon, backslash and remainder.
	 */
	protected static final Pattern WINDOWS_DRIVE_LETTER_REGEX = Pattern.compile("^([a-z])(:\\\\.*)$");
	protected static final Logger logger = LoggerFactory.getLogger(NativeDiskCache.class);
	
	@I18NMessage("Failed to update cache for native disk ''{0}''")
	public static final String FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK = "Errors.Main.failed-to-update-cache-for-native-disk";	
	
	@I18NMessage("Failed to find native disk for path ''{0}''")
	public static final String FAILED_TO_FIND_NATIVE_DISK_FOR_PATH = "Errors.Main.failed-to-find-native-disk-for-path";
	
	@I18NMessage("Failed to read native disk for path ''{0}''")
	public static final String FAILED_TO_READ_NATIVE_DISK_FOR_PATH = "Errors.Main.failed-to-read-native-disk-for-path";
	
	protected static final NativeDiskCache instance = new NativeDiskCache();
	
	// Changed by the updater thread and by the callers of getCacheEntry and removeCacheEntry.
	protected Map<String, NativeDisk> pathMap = new ConcurrentHashMap<String, NativeDisk>();
	
	public static NativeDiskCache getInstance(){
		return instance;
	}
	
	@Override
	public void update() {
		Set<String> diskSafePaths = ServerFacade.getStorageDiskPaths();
		// Volumes already created or refreshed in this pass; a volume reached through several
		// paths is refreshed at most once per pass.
		Set<NativeDisk> nativeDisks = new HashSet<NativeDisk>();

		for (String path : diskSafePaths) {
			if (!pathMap.containsKey(path)) {
				try{
					// A newly resolved volume is only registered, not refreshed, in this pass. If
					// an entry for an equal disk already exists, it is pointed at this fresh
					// NativeDisk object.
					NativeDisk disk = NativeDisk.getVolume(path);
					pathMap.put(path, disk);
					
					if (!cacheMap.containsKey(disk)) {
						cacheMap.put(disk, this.getNewCacheEntry(disk));
					} else {
						((NativeDiskCacheEntry)cacheMap.get(disk)).setNativeDisk(disk);
					}
					
					nativeDisks.add(disk);
				}catch(NativeException e){
					logger.error(e, FAILED_TO_READ_NATIVE_DISK_FOR_PATH, path);
					// Resolution failures are logged and only this path is skipped; the remaining
					// paths are still processed.
					continue;
				} catch (VolumeNotFoundException e) {
					logger.error(e, FAILED_TO_FIND_NATIVE_DISK_FOR_PATH, path);
					continue;
				}
			}else{
				NativeDisk disk = pathMap.get(path);
				
				// A known path whose volume has no entry gets a new, unrefreshed one.
				if (!cacheMap.containsKey(disk)) {
					cacheMap.put(disk, this.getNewCacheEntry(disk));
				} else if (!nativeDisks.contains(disk)) {
					try {
						cacheMap.get(disk).update();
						nativeDisks.add(disk);
					} catch (CacheUpdateException e) {
						logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK, disk.getDevice());
					}
				}
			}
		}
	}

	/**
	 * Removes path to native disk entry.
	 * 
	 * @param path A local disk path 
	 */
	public void removeCacheEntry(String path){
		// Unknown paths are ignored. Every other path is scanned, and the entry is kept while any
		// of them still maps to an equal disk. Example: with /a and /b on one volume, removing /a
		// drops only its mapping; removing /b afterwards also drops the entry.
		NativeDisk disk = pathMap.get(path);
		if(disk != null){
			boolean deleteEntry = true;
			
			for(String anyPath : pathMap.keySet()){
				if(!anyPath.equals(path)){
					if(pathMap.get(anyPath).equals(disk)){
						deleteEntry = false;
						break;
					}
				}
			}
			
			if(deleteEntry){
				cacheMap.remove(disk);
			}
			
			pathMap.remove(path);
		}
	}
	
	/**
	 * Returns the entry without refreshing it.
	 */
	public NativeDiskCacheEntry getCacheEntry(String path)
			throws CacheUpdateException {
		return getCacheEntry(path, false);
	}

	public NativeDiskCacheEntry getCacheEntry(String path, boolean update) throws CacheUpdateException {
		// Uppercases a lowercase drive letter so that c:\x and C:\x share one pathMap key; any
		// other path passes through unchanged.
		Matcher matcher = WINDOWS_DRIVE_LETTER_REGEX.matcher(path);
		if(matcher.matches()){
			path = matcher.group(1).toUpperCase() + matcher.group(2);
		}
		
		// On a first lookup the update flag is ignored, so a newly resolved path is returned
		// unrefreshed.
		if (!pathMap.containsKey(path)) {
			try {
				NativeDisk disk = NativeDisk.getVolume(path);
				pathMap.put(path, disk);
				
				if (!cacheMap.containsKey(disk)) {
					cacheMap.put(disk, this.getNewCacheEntry(disk));
				} else {
					((NativeDiskCacheEntry)cacheMap.get(disk)).setNativeDisk(disk);
				}			
			} catch (NativeException e) {
				throw new CacheUpdateException(e, FAILED_TO_READ_NATIVE_DISK_FOR_PATH, path);
			} catch (VolumeNotFoundException e) {
				throw new CacheUpdateException(e, FAILED_TO_FIND_NATIVE_DISK_FOR_PATH, path);
			}
		}else{
			NativeDisk disk = pathMap.get(path);
			
			if (!cacheMap.containsKey(disk)) {
				cacheMap.put(disk, this.getNewCacheEntry(disk));
			} else if (update) {
				try {
					cacheMap.get(disk).update();
				} catch (CacheUpdateException e) {
					logger.error(e, FAILED_TO_UPDATE_CACHE_FOR_NATIVE_DISK, disk.getDevice());
				}
			}
		}
		
		// The cast holds because each entry put into cacheMap here comes from getNewCacheEntry,
		// which builds a NativeDiskCacheEntry.
		return (NativeDiskCacheEntry) cacheMap.get(pathMap.get(path));
	}

	

	@Override
	protected CacheEntry<NativeDisk> getNewCacheEntry(NativeDisk key) {
		return new NativeDiskCacheEntry(key);
	}

	
}
