/*
 * Reads string and boolean values from ZooKeeper nodes through Curator node caches and lets
 * callers listen for node changes. Each path gets one NodeCache, created and started on first use.
 * It is then kept in _eventMap for all later reads and listener registrations, so values are
 * served from the cache rather than fetched on each call.
 */
package de.braretix.notificationservice.business;

import com.google.common.base.Charsets;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@ParametersAreNonnullByDefault
public class ZookeeperService {
    private static final Logger LOG = LoggerFactory.getLogger(ZookeeperService.class);
    private static final String CACHE_EMPTY_ERROR = "Cannot read {}. Cache is empty";

    /**
     * Accessed only inside the synchronized getNodeCache. It holds only caches that started
     * without error.
     */
    private final Map<String, NodeCache> _eventMap = new HashMap<>();
    private final CuratorFramework _curatorFramework;

    @Autowired
    public ZookeeperService(final CuratorFramework curatorFramework) {
        _curatorFramework = curatorFramework;
    }

    public void addListener(final String path, final NodeCacheListener listener) {
        // Creates and starts the cache if this path was not used before. The listener then fires
        // on later changes to the node.
        final NodeCache node = getNodeCache(path);
        node.getListenable().addListener(listener);
    }

    @Nonnull
    private synchronized NodeCache getNodeCache(final String path) {
        NodeCache keyCache = _eventMap.get(path);
        if (keyCache == null) {
            keyCache = new NodeCache(_curatorFramework, path);
            try {
                // start() does not wait for the first load, so a read right after the cache is
                // created may still find no data.
                keyCache.start();
                _eventMap.put(path, keyCache);
            } catch (Exception e) {
                LOG.error("Could not initialize " + path + " cache", e);
                // A failed start is not stored, so the next call for the path tries again. The
                // caller receives an IllegalArgumentException.
                throw new IllegalArgumentException(e);
            }
        }
        return keyCache;
    }

    @Nonnull
    public Optional<String> getString(final String path) {
        final NodeCache cache = getNodeCache(path);
        final ChildData currentData = cache.getCurrentData();
        // A missing node and a node without data both give an empty result with a warning.
        if (currentData == null) {
            LOG.warn(CACHE_EMPTY_ERROR, path);
            return Optional.empty();
        }
        final byte[] bytes = currentData.getData();
        if (bytes == null) {
            LOG.warn(CACHE_EMPTY_ERROR, path);
            return Optional.empty();
        }
        return Optional.of(new String(bytes, Charsets.UTF_8));
    }

    @Nonnull
    public Optional<Boolean> getBoolean(final String path) {
        final Optional<String> stringValue = getString(path);
        if (!stringValue.isPresent()) {
            return Optional.empty();
        }
        // Boolean.valueOf yields true only for "true" in any letter case. Any other text,
        // including "1" or "true" with surrounding whitespace, yields false rather than empty.
        return Optional.of(Boolean.valueOf(stringValue.get()));
    }
}
