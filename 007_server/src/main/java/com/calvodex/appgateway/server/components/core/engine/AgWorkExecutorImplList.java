/*
 * Loads the AppgatewayTaskExecutor implementations through a service loader once, when the eager
 * singleton is created. Each implementation is indexed by task type name twice: once to the loaded
 * instance and once to its group number. The group numbers, excluding DomainJITTask, must form the
 * sequence 1..n with no gaps, and n becomes the category count that sizes the core pool's
 * partitions. A gap makes construction throw IndexOutOfBoundsException, which surfaces as a
 * failure to initialize this class. getExecutor hands out a new reflective instance of the loaded
 * class on each call.
 */
package com.calvodex.appgateway.server.components.core.engine;

import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.calvodex.appgateway.shared.utils.AgServiceClassLoader;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

class AgWorkExecutorImplList
{
    private static final AppGatewayLogger LOGGER = AppGatewayLogger.getLogger(AgWorkExecutorImplList.class.getName());
    private static final AgWorkExecutorImplList SINGLETON_INSTANCE = new AgWorkExecutorImplList();
    private final ConcurrentHashMap<String, Integer> executorsCategoryMap;
    private final ConcurrentHashMap<String, AppgatewayTaskExecutor> executorsMap;
    private final ServiceLoader<AppgatewayTaskExecutor> spiLoader;
    /**
     * Stays 0 when no executor loads, or when DomainJITTask is the only executor that loads.
     */
    private int categoryLength = 0;

    private AgWorkExecutorImplList()
    {
        executorsMap = new ConcurrentHashMap<>();
        executorsCategoryMap = new ConcurrentHashMap<>();
        spiLoader = AgServiceClassLoader.load(AppgatewayTaskExecutor.class);
        loadWorkExecutor();
    }

    private void loadWorkExecutor()
    {
        Iterator<AppgatewayTaskExecutor> iterator = spiLoader.iterator();
        // When the first iterator yields nothing, the loader is reloaded once and iterated again.
        // If it is still empty, the maps stay empty and the count is 0.
        if (!iterator.hasNext())
        {
            spiLoader.reload();
        }
        iterator = spiLoader.iterator();
        while (iterator.hasNext())
        {
            AppgatewayTaskExecutor executor = iterator.next();
            LOGGER.info("Work-getCategory:", executor.taskTypeName(), "Work-class:", executor.getClass().getName());
            // When two providers report the same type name, the later one replaces the earlier one
            // in both maps.
            executorsMap.put(executor.taskTypeName(), executor);
            executorsCategoryMap.put(executor.taskTypeName(), executor.taskTypeGroup());
        }

        categoryLength = (checkCategoryCompliance(executorsCategoryMap));
        if (categoryLength == -1)
        {
            throw new IndexOutOfBoundsException();
        }
    }

    /**
     * Duplicate group numbers collapse into a set before the check. For example, groups 1, 1, 2
     * give 2; groups 1, 2, 3 give 3; groups 2, 3 give -1 because the sequence does not start at 1;
     * and groups 1, 3 give -1 because of the gap.
     */
    private static int checkCategoryCompliance(ConcurrentHashMap<String, Integer> executorsCategoryMap)
    {
        if (executorsCategoryMap == null)
        {
            return 0;
        }
        HashSet<Integer> uniqVals = new HashSet<>();
        executorsCategoryMap.forEach((key, groupCat) ->
        {
            // DomainJITTask stays in both maps but is left out of the group check and the count.
            if(!"DomainJITTask".equals(key)){
                uniqVals.add(groupCat);
            }
        });
        ArrayList<Integer> catList = new ArrayList<>(uniqVals);
        Collections.sort(catList);
        // With no executors loaded, catList is empty and there are no groups.
        if (catList.isEmpty())
        {
            return 0;
        }
        if (catList.get(0) != 1)
        {
            return -1;
        }
        for (int i = 1; i < catList.size(); i++)
        {
            if (catList.get(i) != (catList.get(i - 1) + 1))
            {
                return -1;
            }
        }
        return catList.size();
    }

    static int getCategoryCount()
    {
        return SINGLETON_INSTANCE.categoryLength;
    }

    static Map<String, AppgatewayTaskExecutor> getExecutorsMap()
    {
        return SINGLETON_INSTANCE.executorsMap;
    }

    static AgWorkExecutorImplList getInstance()
    {
        return SINGLETON_INSTANCE;
    }

    static int getTaskImplCount()
    {
        return SINGLETON_INSTANCE.executorsMap.size();
    }

    /**
     * Each call creates a new instance through the class's no-argument constructor. An unknown
     * type triggers reloadSpi and a second lookup, and if the type is still absent an
     * IllegalAccessException is thrown.
     */
    static AppgatewayTaskExecutor getExecutor(String workType) throws InstantiationException, IllegalAccessException
    {
        if (SINGLETON_INSTANCE.executorsMap.containsKey(workType))
        {
            return SINGLETON_INSTANCE.executorsMap.get(workType).getClass().newInstance();
        }
        SINGLETON_INSTANCE.reloadSpi();
        if (SINGLETON_INSTANCE.executorsMap.containsKey(workType))
        {
            return SINGLETON_INSTANCE.executorsMap.get(workType).getClass().newInstance();
        }
        throw new IllegalAccessException("No impl loaded for the jobs found");
    }

    private void reloadSpi()
    {
        spiLoader.reload();
    }

    /**
     * An unknown task type name throws NullPointerException rather than returning a default group.
     */
    public static int getGroupId(String taskTypeName)
    {
        return Optional.ofNullable(SINGLETON_INSTANCE.executorsCategoryMap.get(taskTypeName)).orElseThrow(NullPointerException::new);
    }
}
