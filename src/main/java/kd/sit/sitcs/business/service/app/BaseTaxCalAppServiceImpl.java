/*
 * Implements the shared stages of an individual-tax calculation run for one app, whose appId
 * prefixes every entity name it reads or writes. The caller drives the stages in turn: validate
 * source data and tax files, confirm or generate tax-file versions, merge pushed parameters into
 * raw data, merge raw data into tax data, stamp statuses, then save tax, raw and accumulator rows.
 * All stages share a map of TaxCalUnit objects keyed by source data key, and a TaxCalContext that
 * records failures per key; later stages check those failures to skip or drop units. New rows
 * carry temporary ids until save, when real ids replace them and references between rows are
 * redirected.
 */
package kd.sit.sitcs.business.service.app;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.formula.cal.vo.AddSumVO;
import kd.hr.hbp.business.service.formula.cal.vo.CalResultVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.sit.sitbp.business.algo.TaxDataBaseAlgoHandler;
import kd.sit.sitbp.business.enums.TaxDataBizStatusEnum;
import kd.sit.sitbp.business.enums.TaxTaskGuideOpEnum;
import kd.sit.sitbp.business.servicehelper.SitDataServiceHelper;
import kd.sit.sitbp.common.api.BizMessage;
import kd.sit.sitbp.common.api.MergeAlgorithm;
import kd.sit.sitbp.common.api.SitBsService;
import kd.sit.sitbp.common.api.TaxCalItemUniCodeResolver;
import kd.sit.sitbp.common.api.algo.AlgoHandler;
import kd.sit.sitbp.common.cal.enums.TaxDataOpEnum;
import kd.sit.sitbp.common.entity.TaxCategoryEntity;
import kd.sit.sitbp.common.entity.TaxItemEntity;
import kd.sit.sitbp.common.entity.TaxTaskEntity;
import kd.sit.sitbp.common.enums.AlgoHandlerEnum;
import kd.sit.sitbp.common.enums.CalFailTypeEnum;
import kd.sit.sitbp.common.enums.CalTaxTypeEnum;
import kd.sit.sitbp.common.enums.DataRoundEnum;
import kd.sit.sitbp.common.enums.SitDataTypeEnum;
import kd.sit.sitbp.common.enums.SrcStatus;
import kd.sit.sitbp.common.enums.YesOrNoEnum;
import kd.sit.sitbp.common.exchangerate.ExchangeRateInfo;
import kd.sit.sitbp.common.model.EffectLogger;
import kd.sit.sitbp.common.model.Pair;
import kd.sit.sitbp.common.model.PropertiesQueryInfo;
import kd.sit.sitbp.common.model.TaxCalContext;
import kd.sit.sitbp.common.model.TaxCalUnit;
import kd.sit.sitbp.common.model.TaxDataWrapper;
import kd.sit.sitbp.common.model.algo.TaxDataDynObjWrapper;
import kd.sit.sitbp.common.util.BaseResult;
import kd.sit.sitbp.common.util.BatchResult;
import kd.sit.sitbp.common.util.BizServiceFactory;
import kd.sit.sitbp.common.util.ResultItem;
import kd.sit.sitbp.common.util.SITMServiceUtils;
import kd.sit.sitbp.common.util.SitDateUtil;
import kd.sit.sitbp.common.util.dataround.BaseDataRoundHandler;
import kd.sit.sitbp.common.util.datatype.BaseDataConverter;
import kd.sit.sitcs.business.api.app.TaxCalAppService;
import kd.sit.sitcs.business.api.app.TaxReportAppService;
import kd.sit.sitcs.business.model.TaxDataMergeAlgorithmParamInitializer;

/**
 * 个税计算扩展基类
 */
public abstract class BaseTaxCalAppServiceImpl implements TaxCalAppService {

    private static final Log LOGGER = LogFactory.getLog(BaseTaxCalAppServiceImpl.class);

    /**
     * Times named phases such as version generation and confirmation. It is built per instance
     * with the concrete class's simple name, so log lines show which app's service ran.
     */
    protected EffectLogger effectLogger;
    /**
     * Prefix for every entity name and for the remote version-service calls; name() is also
     * derived from it, so two instances with the same appId read and write the same tables.
     */
    protected final String appId;

    /**
     * Select-field list used by validateRawData when it loads raw-data basics by tax file. This
     * class never assigns it, so the query uses whatever value another part of the code has set.
     */
    protected String rawDataBasicFields;
    /**
     * Select-field list used when validateRawData loads raw-data category rows for the lock check;
     * like rawDataBasicFields, it is not assigned in this class.
     */
    protected String rawDataFields;
    protected String dataBasicFields;
    protected String dataFields;

    /**
     * The logger tag comes from getClass(), so a subclass instance is labelled with the subclass
     * name rather than this base class.
     */
    protected BaseTaxCalAppServiceImpl(String appId) {
        super();
        this.appId = appId;
        this.effectLogger = new EffectLogger(getClass().getSimpleName(), "fixed", LOGGER);
    }

    /**
     * The service name is the appId followed by a fixed suffix, so an appId of x gives
     * xTaxCalAppService.
     */
    public String name() {
        return this.appId + "TaxCalAppService";
    }

    /**
     * Makes sure every calculation unit holds a confirmed tax-file version (tax data basic) for
     * the task period before calculation. A unit that already has a basic is queued for
     * confirmation only when the operation is not a cancel and isFileVersionUnlock reports it
     * unlocked. A unit without a basic is sent to genTaxDataBasics, even on cancel. After
     * confirmation the basics are queried again, so each unit holds the stored, confirmed state
     * and not the object that was passed to the version service.
     */
    @Override
    public void confirmFileVersion(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> taxCalUnitMap) {
        // One random key per call keeps the effectLogger start and end pairs distinct when several
        // batches run at the same time.
        String logKey = UUID.randomUUID().toString();
        // 已存在，要确认状态的版本
        List<DynamicObject> unConfirmBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        // 待生成版本
        Map<Long, TaxCalUnit> fileIdHashNoBasic = Maps.newHashMapWithExpectedSize(taxCalUnitMap.size());

        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            TaxCalUnit unit = entry.getValue();
            TaxDataWrapper taxData = unit.getTaxData();
            DynamicObject taxDataBasic;
            // The assignment inside the condition means a unit counts as having a version only
            // when both the wrapper and its basic exist; if either is missing, the unit goes to
            // generation.
            if (taxData != null && (taxDataBasic = taxData.getBasicData()) != null) {
                // 已存在版本的
                if (!taxCalContext.isCancelOp() && isFileVersionUnlock(taxDataBasic)) {
                    // 未锁定，则需确认
                    unConfirmBasic.add(taxDataBasic);
                }
            } else {// 撤销时也要生成，生成不了的需终止
                // The map is keyed by tax file id, so two units that share a file collapse into
                // one entry and only the last of them is kept for generation.
                fileIdHashNoBasic.put(unit.getTaxFileId(), unit);
            }
        }
        LOGGER.info("Trace By Alex fileIdHashNoBasic: {}; unConfirmBasic: {}",
                fileIdHashNoBasic.size(), unConfirmBasic.size());

        if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
            // Generation runs first because it appends the new basics to unConfirmBasic, and the
            // confirmation step below then handles them together with the existing unlocked ones.
            genTaxDataBasics(taxCalContext, taskEntity, taxCalUnitMap, logKey, unConfirmBasic, fileIdHashNoBasic);
        }

        if (!CollectionUtils.isEmpty(unConfirmBasic)) {
            // 确认所有数据版本的状态
            effectLogger.start("doConfirmFileVersion" + logKey);
            doConfirmFileVersion(taskEntity, unConfirmBasic);
            effectLogger.end("doConfirmFileVersion" + logKey);

            // 重新加载确认版本之后的数据
            QFilter idFilter = new QFilter("id", "in",
                    unConfirmBasic.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
            // The reload is limited to the ids just confirmed and to the task's year-month, so a
            // version from another period is never attached to a unit.
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
            DynamicObject[] objects = SitDataServiceHelper.commonQuery(info, new QFilter[]{yearMonthFilter, idFilter});
            // 重新将数据设置到计算包中
            for (DynamicObject object : objects) {
                // Units are found through the context's tax-file-to-data-key index, not by id. A
                // file with no data key is skipped, and so is a key whose unit an earlier step
                // removed from the map.
                long taxFileBoId = object.getLong("taxfile.boid");
                String dataKey = taxCalContext.getDataKey(taxFileBoId);
                if (StringUtils.isEmpty(dataKey)) {
                    continue;
                }
                final TaxCalUnit calUnit = taxCalUnitMap.get(dataKey);
                if (calUnit != null) {
                    calUnit.setTaxDataBasic(object);
                }
            }
        }
    }

    /**
     * Asks the version service for new basics for every file that lacks one, reloads them with the
     * period filter, attaches each to its unit and adds it to unConfirmBasic. Files the service
     * could not cover stay in fileIdHashNoBasic. They are marked failed in the context, and their
     * units are removed from taxCalUnitMap so that no later stage touches them. Example: three
     * files go in and two basics come back, so one file fails with the no-valid-version message.
     */
    private void genTaxDataBasics(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                  Map<String, TaxCalUnit> taxCalUnitMap, String logKey,
                                  List<DynamicObject> unConfirmBasic, Map<Long, TaxCalUnit> fileIdHashNoBasic) {
        effectLogger.start("generateTaxDataBasics_" + logKey);
        List<DynamicObject> res = generateTaxDataBasics(taskEntity, fileIdHashNoBasic.keySet());
        effectLogger.end("generateTaxDataBasics_" + logKey);

        // An empty result still builds an in-filter on an empty id list, so the reload returns
        // nothing and every requested file falls through to the failure branch.
        QFilter idFilter = new QFilter("id", "in",
                res.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
        PropertiesQueryInfo info = new PropertiesQueryInfo(appId + "_taxdatabasic");
        DynamicObject[] newTaxDataBasics = SitDataServiceHelper.commonQuery(info,
                new QFilter[]{yearMonthFilter, idFilter});
        // 补全计算包中缺失的个税档案版本
        for (final DynamicObject taxDataBasic : newTaxDataBasics) {
            unConfirmBasic.add(taxDataBasic);
            long taxFileId = taxDataBasic.getLong("taxfile.boid");
            // remove both fetches the unit and shrinks the map, so whatever is left afterwards is
            // exactly the set of files with no generated version.
            TaxCalUnit calUnit = fileIdHashNoBasic.remove(taxFileId);
            calUnit.setTaxDataBasic(taxDataBasic);
        }
        // 这里生成不了的，后面都会将数据终止
        if (!CollectionUtils.isEmpty(fileIdHashNoBasic)) {
            // 档案匹配个税档案版本失败
            final CalFailTypeEnum.FailInstance msgInst = CalFailTypeEnum.FILE_QUIT_TAX.of(
                    ResManager.loadKDString("该个税档案无有效的版本。", "BaseTaxCalAppServiceImpl_11", "sit-sitcs-business"));
            taxCalContext.bizFailByFileIds(msgInst, fileIdHashNoBasic.keySet());
            // Units are removed under their own source data key, the same key the map uses, so
            // callers that iterate taxCalUnitMap afterwards only see units that have a version.
            fileIdHashNoBasic.forEach((k, v) -> {
                taxCalUnitMap.remove(v.getSrcDataKey());
            });
        }
    }

    /**
     * Runs the local split algorithm, which spreads calculated tax-data values back over the
     * raw-data rows that fed them. Successful units are flattened into one list of tax-data
     * category rows plus a map from tax-data id to the raw rows bound to that id. A separate map
     * from tax-data id to unit lets a per-row algorithm failure be turned back into a failure of
     * the owning unit. Nothing happens when the success list is empty or when no raw row is bound.
     */
    @Override
    public void splitTaxDataToSrc(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            BatchResult<TaxCalUnit> batchResult) {
        List<TaxCalUnit> taxCalUnitList = batchResult.getSuccessResult();

        if (CollectionUtils.isEmpty(taxCalUnitList)) {
            return;
        }
        List<TaxDataDynObjWrapper> taxDataDynWrappers = new ArrayList<>(taxCalUnitList.size());
        Map<Long, List<TaxDataDynObjWrapper>> srcDataDynWrapperMap = new HashMap<>(taxDataDynWrappers.size());
        Map<Long, TaxCalUnit> taxDataRelGroupMap = new HashMap<>(taxCalUnitList.size());
        for (TaxCalUnit taxCalUnit : taxCalUnitList) {
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();

            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            for (Map.Entry<Long, DynamicObject> taxDataEntry : categoryData.entrySet()) {
                DynamicObject taxData = taxDataEntry.getValue();
                taxDataDynWrappers.add(new TaxDataDynObjWrapper(taxData));
                // The tax-data id is the join key shared with the raw rows' taxdata field, which
                // mergeRawDataToTaxData sets, so both maps line up on it.
                taxDataRelGroupMap.put(taxData.getLong("id"), taxCalUnit);
            }

            Map<String, TaxDataWrapper> srcDataWrapperMap = taxCalUnit.getTaxRawDataMap();
            for (Map.Entry<String, TaxDataWrapper> srcDataWrapperEntry : srcDataWrapperMap.entrySet()) {
                TaxDataWrapper srcDataWrapper = srcDataWrapperEntry.getValue();
                Object srcStatus = srcDataWrapper.getBasicProp("srcstatus");
                Map<Long, DynamicObject> categorySrcData = srcDataWrapper.getCategoryData();
                for (Map.Entry<Long, DynamicObject> srcDataEntry : categorySrcData.entrySet()) {
                    DynamicObject srcData = srcDataEntry.getValue();
                    final Long taxDataId = srcData.getLong("taxdata");
                    // The raw basic's srcstatus is copied onto every category row under a nested
                    // path, so the algorithm has the status without a second lookup of the basic.
                    srcData.set("taxdatabasic.srcstatus", srcStatus);
                    List<TaxDataDynObjWrapper> srcDataList =
                            srcDataDynWrapperMap.computeIfAbsent(taxDataId, k -> new ArrayList<>(srcDataWrapperMap.size()));
                    srcDataList.add(new TaxDataDynObjWrapper(srcData));
                }
            }
        }
        if (CollectionUtils.isEmpty(srcDataDynWrapperMap)) {
            // 没有找到数据，无需拆分
            return;
        }
        // 获取本地 拆分算法
        BaseResult<AlgoHandler> algoHandlerResult =
                AlgoHandler.genAlgoHandler(AlgoHandlerEnum.LOCAL_CAL_SPLIT.getAlgoCode());
        // If the algorithm cannot be created, every current success in the batch is turned into a
        // failure that carries the creation message.
        if (!algoHandlerResult.isSuccess()) {
            batchResult.successToFail(algoHandlerResult.getMessage(), true);
            return;
        }
        // The algorithm receives the task and the whole context under these two keys. The task key
        // comes from the TaxDataBaseAlgoHandler constant; the batch key is a literal string.
        Map<String, Object> param = new HashMap<>(2);
        param.put(TaxDataBaseAlgoHandler.PARA_TAXTASK, taskEntity);
        param.put("para_dataBatch", taxCalContext);
        try {
            // 1. 开始拆分，得出结果
            BatchResult<DynamicObject> algoResult = algoHandlerResult.getData()
                    .handleData(taxDataDynWrappers, srcDataDynWrapperMap, param);
            // An overall success can still carry per-row failures. Each failed tax-data row is
            // mapped back through taxDataRelGroupMap so that only its unit fails. A whole-run
            // failure or any exception fails every unit in the batch.
            if (algoResult.isSuccess()) {
                List<ResultItem<DynamicObject>> failResultOriginals = algoResult.getFailResultOriginal();
                if (!CollectionUtils.isEmpty(failResultOriginals)) {
                    // 单条失败
                    for (ResultItem<DynamicObject> failResultOriginal : failResultOriginals) {
                        final Long taxDataId = failResultOriginal.getData().getLong("id");
                        batchResult.successItemToFail(taxDataRelGroupMap.get(taxDataId),
                                failResultOriginal.getMessage());
                    }
                }
            } else {
                batchResult.successToFail(algoResult.getMessage(), true);
            }
        } catch (Exception e) {
            batchResult.successToFail(e.getMessage(), true);
        }
    }

    /**
     * Stamps calculation bookkeeping on each unit before save. For a unit that has not failed, the
     * tax-data basic and the current raw basic get calstatus "1", one shared timestamp and
     * caltimes + 1. Raw basics that are not terminated also get caltimes + 1, and srcstatus
     * becomes received (local) or pushed (external). In local mode, failed units are reverted by
     * markSrcStatusWhenFail. Every unit with tax data, failed or not, gets its srcrefnum recorded.
     */
    @Override
    public void initOpRecord(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> dataMap) {

        for (Map.Entry<String, TaxCalUnit> entity : dataMap.entrySet()) {
            TaxCalUnit calUnit = entity.getValue();
            String dataKey = entity.getKey();
            TaxDataWrapper taxData = calUnit.getTaxData();
            if (taxData == null) {
                continue;
            }
            DynamicObject basicData = taxData.getBasicData();
            Map<Long, DynamicObject> dataCat = taxData.getCategoryData();
            // 初始化 对应的 源数据基础表数据
            TaxDataWrapper srcData = calUnit.getRawData(dataKey);
            // The raw wrapper is looked up by the unit's own data key, so only the current push
            // gets the full stamping; other raw basics of the unit only have caltimes raised
            // below.
            if (srcData != null) {
                DynamicObject rawBasicData = srcData.getBasicData();
                Map<Long, DynamicObject> srcCat = srcData.getCategoryData();

                if (!taxCalContext.isBizFail(dataKey)) {
                    // 个税数据基础表
                    basicData.set("calstatus", "1"); // 当期是否已算过
                    rawBasicData.set("calstatus", "1"); // 当期是否已计算过
                    // One Date instance is shared so the tax-data basic and the raw basic carry
                    // the same calculation time.
                    final Date date = new Date();
                    basicData.set("caldate", date); // 当期最近计算时间
                    rawBasicData.set("caldate", date); // 当期最近计算时间
                    // caltimes counts calculations within the period, so a basic already
                    // calculated twice moves from 2 to 3.
                    basicData.set("caltimes", basicData.getInt("caltimes") + 1); // 当期累计计算次数
                    // 源数据基础表，未终止的累加计算次数
                    for (Map.Entry<String, TaxDataWrapper> wrapperEntry : calUnit.getTaxRawDataMap().entrySet()) {
                        DynamicObject rawDataBasic = wrapperEntry.getValue().getBasicData();
                        if (rawDataBasic != null && !"E".equals(rawDataBasic.getString("status"))) {
                            rawDataBasic.set("caltimes", rawDataBasic.getInt("caltimes") + 1);
                        }
                    }

                    if (taskEntity.isLocalCal()) {
                        rawBasicData.set("srcstatus", SrcStatus.RECEIVED.getCode()); // （本地）源数据状态
                        rawBasicData.set("caltaskgetdate", date); // （本地）获取到计算任务的时间
                    } else {
                        // （外部计算）源数据状态直接写成已推送
                        rawBasicData.set("srcstatus", SrcStatus.PUSHED.getCode());
                    }

                    // Raw category rows are stamped in both modes; tax-data category rows are
                    // stamped only for local calculation.
                    initSuccessStatus(taxCalContext, srcData, srcCat, taskEntity, true);
                    if (taskEntity.isLocalCal()) {
                        initSuccessStatus(taxCalContext, taxData, dataCat, taskEntity, false);
                    }
                } else {
                    if (taskEntity.isLocalCal()) {// 本地计算时，标记源数据失败时的状态
                        markSrcStatusWhenFail(basicData, rawBasicData, srcCat, dataCat);
                    }
                }
            }
            // 记录源数据引用数
            basicData.set("srcrefnum", calUnit.srcRefNum());
        }

    }

    /**
     * Writes tax data, raw data and accumulators in one transaction: TX.required joins an active
     * transaction or opens one. Any exception marks rollback and is replaced by a generic
     * save-failed message, so the cause appears only in the log. This includes the exception
     * thrown on purpose when the context was asked to terminate. Tax and raw rows are saved first
     * because saveAccData reads tax-data ids that saveTaxAndRawData has just made final.
     */
    @Override
    public void saveTaxCalData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> dataMap) {
        TXHandle required = TX.required();
        try {
            saveTaxAndRawData(taxCalContext, taskEntity, dataMap);
            saveAccData(taxCalContext, taskEntity, dataMap);
            // 存储完成后，判断是否请求终止
            if (taxCalContext.isTerminated()) {
                // Termination is checked only after the writes, so a termination request turns the
                // batch's writes into a rollback instead of leaving them half done.
                throw new KDBizException("operation canceled");
            }
        } catch (Exception e) {
            required.markRollback();
            LOGGER.error("By Alex saveTaxCalData error", e);
            throw new KDBizException(ResManager.loadKDString("个税计算数据保存失败。", "BaseSitAppServiceImpl_10", "sit-sitcs-business"));
        } finally {
            required.close();
        }
    }

    /**
     * Loads raw basics for the given keys that are not terminated and are already linked to a
     * task. A null tax period drops the year-month filter, so keys match in every period.
     */
    @Override
    public List<DynamicObject> queryRawDataBasicBySrcDataKey(TaxCalContext taxCalContext, List<String> srcDataKeys) {
        PropertiesQueryInfo rawDataBasicInfo = new PropertiesQueryInfo(appId + "_taxrawdatabasic");
        // 按源数据标识查询未终止的源数据
        List<QFilter> filters = Lists.newArrayList(
                new QFilter("rawdatakey", "in", srcDataKeys),
                new QFilter("status", "!=", "E"));
        // 已关联个税任务的
        filters.add(new QFilter("taxtask.number", "is not null", null));
        if (taxCalContext.getTaxPeriod() != null) {
            filters.add(new QFilter("yearmonth", "=", taxCalContext.getTaxPeriod().yearMonth()));
        }
        final DynamicObject[] taxRawDataBasic = SitDataServiceHelper.commonQuery(rawDataBasicInfo,
                filters.toArray(new QFilter[]{}), "");
        return Lists.newArrayList(taxRawDataBasic);
    }

    /**
     * Tasks restored from a cache may hold stale state, so each one is read again with its unit,
     * category and item-detail entries and rebound through taxTask. The values of the task's item
     * map are then replaced with the context's own TaxItemEntity objects, so the task and the
     * context share the same instances. An item id missing from the context becomes a null value
     * in the task map.
     */
    @Override
    public void recoveryFromCache(TaxCalContext taxCalContext) {
        // 从缓存恢复的任务，需要查数据库刷新下相关属性
        Map<Long, TaxTaskEntity> taskEntityMap = taxCalContext.getTaskEntityMap();
        if (CollectionUtils.isEmpty(taskEntityMap)) {
            return;
        }
        QFilter idFilter = new QFilter("id", "in", taskEntityMap.keySet());
        String taskEntityName = appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp("multilanguagetext")
                .addSubProp("taxtaskunitentry",
                        "taxunit", "declarestatus", "taxfilenum", "taxdatanum")
                .subProp("taxtaskcatgentry",
                        "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxdatanum")
                .subProp("taxtaskitemdetail", "taxitem", "splitalgo");
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        // 个税项目从上下文中取
        Map<Long, TaxItemEntity> itemEntityMap = taxCalContext.getItemEntityMap();
        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});
        for (DynamicObject object : objects) {
            long id = object.getLong("id");
            // Every queried id comes from taskEntityMap's keys, so this lookup always finds an
            // entity.
            TaxTaskEntity taskEntity = taskEntityMap.get(id);
            taskEntity.initRunTimeObj(4);
            taskEntity.taxTask(object);
            Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
            if (taxItemMap != null) {
                // Values are replaced through entry.setValue, which changes the task's map in
                // place rather than building a new one.
                for (Map.Entry<Long, TaxItemEntity> entry : taxItemMap.entrySet()) {
                    entry.setValue(itemEntityMap.get(entry.getKey()));
                }
            }
        }
    }

    /**
     * Hands off to the base-data service looked up by name, which loads the accumulators into the
     * context; this class adds no logic of its own here.
     */
    @Override
    public void assembleCalFormula(TaxCalContext taxCalContext) {
        SitBsService sitBsService = (SitBsService) BizServiceFactory.lookup("sitCsSitBsService");
        sitBsService.queryAccumulators(taxCalContext);
    }

    /**
     * Copies formula accumulation results onto accumulator rows by accumulator unique code. The
     * total goes to the result row's resultvalue, and the current-run value to the matching detail
     * row's currentvalue. A code without a result row is skipped entirely; a code without a detail
     * row only updates the result.
     */
    @Override
    public void mergeResultToAcc(Map<String, AddSumVO> addSumMap, Map<String, DynamicObject> accResultMap,
            Map<String, DynamicObject> accDetailMap) {
        for (Map.Entry<String, AddSumVO> addSumVOEntry : addSumMap.entrySet()) {
            String accUniqueCode = addSumVOEntry.getKey();
            final AddSumVO addSumVO = addSumVOEntry.getValue();
            DynamicObject accResult = accResultMap.get(accUniqueCode);
            if (accResult == null) {
                continue;
            }
            accResult.set("resultvalue", addSumVO.getTotalValue());
            DynamicObject accDetail = accDetailMap.get(accUniqueCode);
            if (accDetail == null) {
                continue;
            }
            accDetail.set("currentvalue", addSumVO.getCurrentCalValue());
        }
    }

    /**
     * Writes each formula result into the calvalue of this category's item row, adding the row
     * when it is missing. The result key resolves to a business code whose value is the tax item
     * id. Decimal items are converted and rounded with the item's rounding mode and scale; for
     * example, 12.345 at scale 2 under a half-up mode becomes 12.35. All other data types are
     * stored as strings.
     */
    @Override
    public void mergeResultToTaxData(TaxCalContext taxCalContext, Map<String, CalResultVO> sumResultMap,
            TaxDataWrapper taxData, Long catId) {
        for (Map.Entry<String, CalResultVO> entry : sumResultMap.entrySet()) {
            Pair<String, String> bizCode = TaxCalItemUniCodeResolver.bizCode(entry.getKey());
            Long itemId = BaseDataConverter.convert(bizCode.getValue(), Long.class);
            DynamicObject item = taxData.getOrAddItem(itemId, catId);
            if (item == null) {
                continue;
            }
            Object resultValue = entry.getValue().getCalResultValue();
            TaxItemEntity taxItem = taxCalContext.getItemEntityMap().get(itemId);
            if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
                String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
                int scale = taxItem.getDataPrecisionScale();
                resultValue = BaseDataRoundHandler.handle(
                        BaseDataConverter.convert(resultValue, BigDecimal.class), dataRound, scale);
            } else {
                resultValue = BaseDataConverter.toString(resultValue);
            }
            item.set("calvalue", resultValue);
        }
    }

    /**
     * Skipped entirely on cancel. Otherwise one query fetches, for each tax file, the basic
     * referenced by its latest declared record. Each unit is then checked by doValidateFileInfo
     * and removed from result through the iterator when the context now marks its key failed, so
     * later stages see only passing units.
     */
    @Override
    public void validateFileInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> result) {
        if (taxCalContext.isCancelOp()) {
            return;
        }
        Set<Long> taxFileBoIds = Sets.newHashSetWithExpectedSize(result.size());
        // 获取个税档案信息
        for (Map.Entry<String, TaxCalUnit> entry : result.entrySet()) {
            taxFileBoIds.add(entry.getValue().getTaxFileId());
        }
        Map<Long, DynamicObject> declareRecords = findLatestDeclareRecords(taxFileBoIds);
        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            doValidateFileInfo(taxCalContext, taskEntity, next.getValue(), declareRecords.get(next.getValue().getTaxFileId()));
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Uses the same remove-on-failure pattern as validateFileInfo but has no cancel shortcut: a
     * unit is dropped when doValidateDataInfo finds a category that has already been reported.
     */
    @Override
    public void validateDataInfo(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> result) {
        Iterator<Map.Entry<String, TaxCalUnit>> iterator = result.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TaxCalUnit> next = iterator.next();
            doValidateDataInfo(taxCalContext, taskEntity, next.getValue());
            if (taxCalContext.isBizFail(next.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Recomputes the statistics stored on local-calculation tasks: person count, whether any tax
     * record exists, tax-data count per category and tax-file count per tax unit. The counts are
     * zeroed first, then rebuilt from calculated, non-terminated tax data of the context's
     * year-month, grouped in memory with DataSet. All queried task rows are saved at the end, and
     * external-calculation tasks are saved as they were read.
     */
    @Override
    public void updateTaskRefNum(TaxCalContext taxCalContext) {
        if (CollectionUtils.isEmpty(taxCalContext.getTaskEntityMap())) {
            return;
        }
        Set<Long> taxTaskIds = taxCalContext.getTaskEntityMap().keySet();
        Set<Long> filterTaskIds = Sets.newHashSetWithExpectedSize(taxTaskIds.size());
        String taskEntityName = appId + "_taxtask";
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taskEntityName);
        PropertiesQueryInfo propertiesQueryInfo = new PropertiesQueryInfo(taskEntityName)
                .ignoreProp("multilanguagetext")
                .addSubProp("taxtaskunitentry",
                        "taxunit", "declarestatus", "taxfilenum", "taxdatanum")
                .subProp("taxtaskcatgentry",
                        "taxcategory", "taxdatanum", "calrule", "calrulebo", "taxdatanum")
                .subProp("taxtaskitemdetail", "taxitem", "splitalgo");
        String taskFields = SitDataServiceHelper.toQueryProperties(propertiesQueryInfo, SitDataServiceHelper.DEFAULT_FILTER);
        QFilter idFilter = new QFilter("id", "in", taxTaskIds);
        DynamicObject[] objects = serviceHelper.query(taskFields, new QFilter[]{idFilter});
        if (ArrayUtils.isEmpty(objects)) {
            return;
        }
        for (DynamicObject taskObj : objects) {
            long taxTaskId = taskObj.getLong("id");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            // 仅处理本地计算的任务
            if (task == null || !task.isLocalCal()) {
                continue;
            }
            // Binding the freshly queried row to the task entity makes taxCatObj, taxUnitObj and
            // taxTask below return parts of this same row, so counts written through them reach
            // the saved objects.
            task.taxTask(taskObj);
            filterTaskIds.add(taxTaskId);
            // 清空任务上总人数、是否存在个税记录、分录数据量
            taskObj.set("taxpersoncount", 0);
            taskObj.set("isexisttaxrecord", Boolean.FALSE);
            DynamicObjectCollection taxTaskCatEntry = taskObj.getDynamicObjectCollection("taxtaskcatgentry");
            for (DynamicObject cat : taxTaskCatEntry) {
                cat.set("taxdatanum", 0);
            }
            DynamicObjectCollection taxTaskUnitEntry = taskObj.getDynamicObjectCollection("taxtaskunitentry");
            for (DynamicObject unit : taxTaskUnitEntry) {
                unit.set("taxfilenum", 0);
            }
        }
        // The filter uses only task ids that passed the local-calculation check, so rows of
        // external tasks never enter the counts.
        QFilter[] filters = {new QFilter("taxtask", "in", filterTaskIds),
                // 当期的
                new QFilter("yearmonth", "=", taxCalContext.yearMonth()),
                new QFilter("status", "!=", "E"),
                // 已计算的
                new QFilter("taxdatabasic.calstatus", "=", YesOrNoEnum.YES.getCode())
        };
        String algoKey = getClass().getName();
        // 按 taxtask.id , taxcategory.id groupBy count
        String taxDataEntity = appId + "_taxdata";
        DataSet copy4Cat =
                QueryServiceHelper.queryDataSet(algoKey, taxDataEntity,
                        "taxtask.id,taxcategory.id,taxfile.id", filters, "");
        // Grouping by task and category counts tax-data rows, one per file's data in that
        // category; for example, 5 files with data in category A give num 5 for that task and
        // category.
        DataSet taskCount = copy4Cat.groupBy(new String[]{"taxtask.id", "taxcategory.id"})
                .count("num").finish();

        for (Row row : taskCount) {
            Long catId = row.getLong("taxcategory.id");
            Long taxTaskId = row.getLong("taxtask.id");
            Integer num = row.getInteger("num");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task == null) {
                continue;
            }
            DynamicObject cat = task.taxCatObj(catId);
            if (cat != null) {
                cat.set("taxdatanum", num);
            }
        }
        taskCount.close();
        copy4Cat.close();
        DataSet copy4TaxUnit = QueryServiceHelper.queryDataSet(algoKey, taxDataEntity,
                "taxtask.id,taxfile.taxunit.id,taxfile.id", filters, "");
        // distinct removes duplicate task, unit and file triples before grouping, so num is the
        // number of different tax files per unit even when a file has rows in several categories.
        // Each unit's num is added to the task's person count; for example, units with 3 and 4
        // files give 7.
        DataSet unitCount = copy4TaxUnit.distinct()
                .groupBy(new String[]{"taxtask.id", "taxfile.taxunit.id"}).count("num").finish();
        for (Row row : unitCount) {
            Long unitId = row.getLong("taxfile.taxunit.id");
            Long taxTaskId = row.getLong("taxtask.id");
            Integer num = row.getInteger("num");
            TaxTaskEntity task = taxCalContext.getTaskById(taxTaskId);
            if (task == null) {
                continue;
            }
            DynamicObject taskObj = task.taxTask();
            int taxPersonCount = taskObj.getInt("taxPersonCount") + num;
            // 将 count 累计到 taskobj 上
            taskObj.set("taxPersonCount", taxPersonCount);
            taskObj.set("isexisttaxrecord", taxPersonCount > 0);
            DynamicObject unit = task.taxUnitObj(unitId);
            if (unit != null) {
                unit.set("taxfilenum", row.getInteger("num"));
            }
        }
        unitCount.close();
        copy4TaxUnit.close();
        // 更新保存
        serviceHelper.save(objects);
    }

    /**
     * Both entry points build one filter and hand off to queryRawDataBasicSet. The list is sized
     * for the extra filters that method appends.
     */
    @Override
    public DataSet queryRawDataBasicSetByOperateKey(String fields, Date payDate, String operateKey) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("operatekey", "=", operateKey));
        return queryRawDataBasicSet(payDate, fields, filters);
    }

    @Override
    public DataSet queryRawDataBasicSetBySrcDataKey(String fields, Date payDate, List<String> srcDataKeys) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("rawdatakey", "in", srcDataKeys));
        return queryRawDataBasicSet(payDate, fields, filters);
    }

    /**
     * Appends the not-terminated filter to the caller's list, and the pay date's year-month when
     * payDate is given, so the list passed in is changed in place. A null payDate searches every
     * period.
     */
    protected DataSet queryRawDataBasicSet(Date payDate, String fields, List<QFilter> filters) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        filters.add(new QFilter("status", "!=", "E"));
        if (payDate != null) {
            int yearMonth = SitDateUtil.toYearMonth(payDate);
            filters.add(new QFilter("yearmonth", "=", yearMonth));
        }
        return serviceHelper.queryDataSet("BaseTaxCalAppServiceImpl.queryRawDataBasicSet",
                fields, filters.toArray(new QFilter[]{}));
    }

    /**
     * Checks one task's source data before calculation and returns context.isSuccess(). A missing
     * task is recorded as a task failure; the method then returns false in fail-fast mode and true
     * otherwise. Keys default to the context's keys for the task, and if there are none there is
     * nothing to check. Files whose keys have no failure message go through raw-data validation
     * and, for local tasks, the accumulation-order check; both can shrink successTaxFileIds.
     * Unexpected exceptions become a request failure and are not rethrown.
     */
    @Override
    public boolean validateSrcDataForCal(TaxCalContext context, Long taskId,
            boolean lockData, boolean holdLock, boolean failFast, List<String> srcDataKeys) {
        // 1. 查询源数据基础表数据，（本地）源数据详细数据
        TaxTaskEntity task = context.getTaskById(taskId);
        if (task == null) {
            // 任务不存在
            String messageTaskNotExists = ResManager.loadKDString("任务不存在。",
                    "BaseSitAppServiceImpl_1", "sit-sitcs-business");
            context.taxTaskFail(CalFailTypeEnum.TAX_TASK_NOT_EXISTS.of(messageTaskNotExists), taskId);
            return !failFast;
        }
        if (srcDataKeys == null) {
            srcDataKeys = context.dataKeyOfTaskMap().get(taskId);
            if (CollectionUtils.isEmpty(srcDataKeys)) {
                // 数据为空，则直接 true 跳出
                return true;
            }
        }
        Set<Long> successTaxFileIds = Sets.newHashSetWithExpectedSize(srcDataKeys.size());
        Map<String, Long> taxFileOfDataKey = context.computeTaxFileOfDataKeyIfAbsent(0);
        context.computeBizMsgIfAbsent(0);
        Map<String, BizMessage> failMsg = context.bizFailMsg();
        // taxFileOfDataKey gives the tax file of each source key, and failMsg holds the keys already
        // failed. A failed key keeps its file out of the check set, so with keys a and b and only b
        // failed, just a's file is checked.
        for (String srcKey : srcDataKeys) {
            if (!failMsg.containsKey(srcKey)) {
                successTaxFileIds.add(taxFileOfDataKey.get(srcKey));
            }
        }
        // 校验失败的个税档案
        List<Long> failFileIds = Lists.newArrayListWithExpectedSize(srcDataKeys.size());
        try {
            Map<Long, String> srcKeyOfFile = context.computeDataKeyOfTaxFileIfAbsent(0);
            // 2. 校验源数据
            validateRawData(context, failFast, task, successTaxFileIds, failFileIds, srcKeyOfFile);
            // 存在校验通过的个税档案
            if (context.isSuccess() && !CollectionUtils.isEmpty(successTaxFileIds) && task.isLocalCal()) {
                // 3. 本地计算时，校验累计顺序
                validateAccSequence(context, failFast, task, successTaxFileIds, failFileIds, srcKeyOfFile);
            }
        } catch (Exception ex) {
            context.requestFail("Error occurs when validateSrcDataForCal "
                    + ex.getClass().getSimpleName() + ":" + ex.getMessage());
        }

        return context.isSuccess();
    }

    /**
     * 源数据校验
     */
    protected void validateRawData(TaxCalContext context, boolean failFast, TaxTaskEntity task,
                                   Set<Long> successTaxFileIds, List<Long> failFileIds, Map<Long, String> srcKeyOfFile) {
        // Loads the task's non-terminated raw basics for the candidate files, newest calculation
        // first, and attaches each to its unit. When a basic's own key has no unit, the unit of
        // the file's current key is used instead. Each file is then checked for calculation order
        // with isCurrentLatest. For local tasks, the category rows of the passing basics are
        // loaded, and any row not below the lock status fails its file. In fail-fast mode the
        // first problem fails the request and returns; otherwise the file moves from
        // successTaxFileIds to failFileIds.
        List<DynamicObject> rawBasics = queryRawDataBasicByFileId(task,
                successTaxFileIds, rawDataBasicFields, "caldate desc");
        if (CollectionUtils.isEmpty(rawBasics)) {
            return;
        }

        // 将源数据基础数据挂到对应的计算单元上
        for (DynamicObject basic : rawBasics) {
            String srcDataKey = basic.getString("rawdatakey");
            TaxCalUnit calUnit = context.bizDataOf(srcDataKey);
            if (calUnit == null) {
                long taxFileId = basic.getLong("taxfile.boid");
                String srcKey = srcKeyOfFile.get(taxFileId);
                calUnit = context.bizDataOf(srcKey);
            }
            if (calUnit != null) {
                calUnit.addTaxRawDataBasic(basic);
            }
        }
        String messageRawDataSeqErr = ResManager.loadKDString(
                "未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        List<Long> rawBasicIds = Lists.newArrayListWithExpectedSize(rawBasics.size());
        Iterator<Long> iterator = successTaxFileIds.iterator();
        while (iterator.hasNext()) {
            Long taxFileId = iterator.next();
            String srcDataKey = srcKeyOfFile.get(taxFileId);
            TaxCalUnit unit = context.bizDataOf(srcDataKey);
            // The cancel flag is passed as well, because a rollback must also target the latest
            // calculation; the skip flag lets the context bypass the order rule.
            if (!unit.isCurrentLatest(context.isCancelOp(), context.isSkipCalSeqValidate())) {
                // 这里取消计算时也需要校验是否回滚的最后一次计算
                if (failFast) {
                    context.requestFail(messageRawDataSeqErr);
                    return;
                }
                context.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                failFileIds.add(taxFileId);
                iterator.remove();
                continue;
            }
            // Only the basic whose key equals the file's current source key is kept, so the lock
            // check below loads rows of the current push and not of earlier pushes in the same
            // period.
            Map<String, TaxDataWrapper> rawDataMap = unit.getTaxRawDataMap();
            for (Map.Entry<String, TaxDataWrapper> entry : rawDataMap.entrySet()) {
                DynamicObject rawDataBasic = entry.getValue().getBasicData();
                if (StringUtils.equals(srcDataKey, rawDataBasic.getString("rawdatakey"))) {
                    rawBasicIds.add(rawDataBasic.getLong("id"));
                }
            }
        }
        String messageRawDataLocked = ResManager.loadKDString("源数据已锁定",
                "BaseSitAppServiceImpl_1", "sit-sitcs-business");
        BizMessage msgRawDataLocked = CalFailTypeEnum.RAW_DATA_LOCK.of(messageRawDataLocked);

        // 源数据锁定校验（只有本地计算需要）
        if (context.isSuccess() && task.isLocalCal()) {
            // Runs only when nothing so far has failed the request, and only for local
            // calculation, where locking applies.
            List<DynamicObject> rawDataList = queryRawDataByBasicId(task,
                    rawBasicIds, rawDataFields, null, null);
            if (!CollectionUtils.isEmpty(rawDataList)) {
                for (final DynamicObject rawData : rawDataList) {
                    String srcDataKey = rawData.getString("taxdatabasic.rawdatakey");
                    final TaxCalUnit calUnit = context.bizDataOf(srcDataKey);
                    calUnit.addTaxRawData(rawData);
                    // A row is attached to its unit before the check either way. It passes while
                    // its bizstatus is still below the lock status; any other row fails its file,
                    // or the whole request in fail-fast mode.
                    if (TaxDataBizStatusEnum.LOCK.isGreaterThan(rawData.getString("bizstatus"))) {
                        continue;
                    }
                    if (failFast) {
                        context.requestFail(messageRawDataLocked);
                        return;
                    }
                    long taxFileId = rawData.getLong("taxfile.boid");
                    failFileIds.add(taxFileId);
                    successTaxFileIds.remove(taxFileId);
                    context.doBizFailByDataKey(msgRawDataLocked, srcDataKey);
                }
            }
        }
    }

    /**
     * For local tasks, rejects files whose accumulators already have detail rows from a later
     * period tied to tax data. Such rows mean a later period was calculated before this one.
     * Accumulator results covering the task are found first, then details whose detailnum is
     * strictly greater than the start date's year-month-day number. Fail-fast fails the whole
     * request. Otherwise each file fails with a message naming the affected accumulators and the
     * source tasks of the later tax data.
     */
    private void validateAccSequence(TaxCalContext context, boolean failFast, TaxTaskEntity task,
                                     Set<Long> successTaxFileIds, List<Long> failFileIds, Map<Long, String> srcKeyOfFile) {
        Date periodDate = task.getStartDate();
        // 检验按计算顺序进行
        List<DynamicObject> accResults = queryAccResultBy(task,
                successTaxFileIds, "id");

        if (CollectionUtils.isEmpty(accResults)) {
            return;
        }
        List<Long> accResultIds = accResults.stream().map(ele -> ele.getLong("id"))
                .collect(Collectors.toList());

        int detailNumFrom = SitDateUtil.toYearMonthDay(periodDate);
        List<DynamicObject> accDetails = queryAccDetails(accResultIds, detailNumFrom,
                0, false, false,
                "id,accresult.taxfile.boid,accresult.accumulator.number,accresult.accumulator.name,detailnum,taxdataid");

        // 存在不按顺序计算情况的档案
        Map<Long, Set<String>> accNameMap = Maps.newHashMapWithExpectedSize(16);
        Set<Long> taxDataSet = Sets.newHashSetWithExpectedSize(16);
        if (!CollectionUtils.isEmpty(accDetails)) {
            // In fail-fast mode only the request failure is recorded; files are neither moved
            // between the sets nor given their own messages.
            if (failFast) {
                context.requestFail(ResManager.loadKDString("未按照顺序计算。",
                        "BaseTaxTaskAppServiceImpl_7", "sit-sitcs-business"));
            } else {
                for (DynamicObject data : accDetails) {
                    long taxFileId = data.getLong("accresult.taxfile.boid");
                    failFileIds.add(taxFileId);
                    successTaxFileIds.remove(taxFileId);

                    Set<String> accName = accNameMap.computeIfAbsent(
                            taxFileId, ky -> Sets.newLinkedHashSetWithExpectedSize(8));
                    // Number and name are joined with no separator to label an accumulator. A
                    // LinkedHashSet keeps first-seen order and drops repeats coming from several
                    // details of the same accumulator.
                    accName.add(data.getString("accresult.accumulator.number")
                            + data.getString("accresult.accumulator.name"));
                    taxDataSet.add(data.getLong("taxdataid"));
                }
                String msgInst = ResManager.loadKDString(
                        "未按照顺序计算\n（薪资核算任务：{0}已经有对应的个税计算结果；\n涉及到累加器：{1})",
                        "AccFormulaNodeItemBuilder_0", "sit-sitbp-business");
                Map<Long, Set<String>> rawTaskNameOfFile = queryRawTaskNameOfFile(context, taxDataSet);
                final String split = ResManager.loadKDString("、",
                        "AccFormulaNodeItemBuilder_1", "sit-sitbp-business");
                Joiner joiner = Joiner.on(split);
                for (Map.Entry<Long, Set<String>> entry : accNameMap.entrySet()) {
                    Long taxFileId = entry.getKey();
                    Set<String> taskNames = rawTaskNameOfFile.get(taxFileId);
                    // One failure is recorded per file. When no source task names were found for
                    // the file, the first placeholder is filled with an empty string.
                    context.calUnitFailByFileId(CalFailTypeEnum.ACCUMULATOR_ORDER_FAIL.of(MessageFormat.format(msgInst,
                            CollectionUtils.isEmpty(taskNames) ? "" : joiner.join(taskNames),
                            joiner.join(entry.getValue()))), taxFileId);
                }
            }
        }
    }

    /**
     * Finds, for each tax file, the source calculation tasks of non-terminated raw rows bound to
     * the given tax-data ids, each labelled as number followed by name. Duplicates collapse in the
     * set.
     */
    private Map<Long, Set<String>> queryRawTaskNameOfFile(TaxCalContext taxCalContext, Set<Long> taxDataSet) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxrawdata");
        final QFilter dataFilter = new QFilter("taxdata", "in", taxDataSet);
        final QFilter statusFilter = new QFilter("status", "!=", "E");
        final DynamicObject[] taxData = serviceHelper.queryOriginalArray(
                "taxfile.boid,taxdatabasic.rawcaltask.number,taxdatabasic.rawcaltask.name",
                new QFilter[]{dataFilter, statusFilter});
        HashMap<Long, Set<String>> result = Maps.newHashMapWithExpectedSize(taxData.length);
        for (DynamicObject datum : taxData) {
            long taxFileBoId = datum.getLong("taxfile.boid");
            String calTaskNumber = datum.getString("taxdatabasic.rawcaltask.number");
            Set<String> set = result.computeIfAbsent(taxFileBoId,
                    ky -> Sets.newHashSetWithExpectedSize(4));
            set.add(calTaskNumber + datum.getString("taxdatabasic.rawcaltask.name"));
        }
        return result;
    }


    /**
     * Returns the non-terminated raw basics of one task for the given files, in the order the
     * caller asks for.
     */
    public List<DynamicObject> queryRawDataBasicByFileId(TaxTaskEntity task, Collection<Long> taxFileIds, String fields, String orderBy) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("taxfile.boid", "in", taxFileIds));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxtask.id", "=", task.getId()));
        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]), orderBy);
        return Lists.newArrayList(query);
    }

    /**
     * Returns raw category rows of the given basics in the task's year-month, leaving out rows or
     * basics that are terminated. An empty bizStatusFrom or bizStatusTo leaves that bound open, so
     * two nulls, as validateRawData passes, mean no status filter. The bounds compare bizstatus
     * codes inclusively.
     */
    private List<DynamicObject> queryRawDataByBasicId(TaxTaskEntity task, Collection<Long> rawBasicIds,
            String fields, String bizStatusFrom, String bizStatusTo) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_taxrawdata");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("taxdatabasic.id", "in", rawBasicIds));
        filters.add(new QFilter("taxdatabasic.status", "!=", "E"));
        filters.add(new QFilter("yearmonth", "=", task.yearMonth()));

        if (!StringUtils.isEmpty(bizStatusFrom)) {
            filters.add(new QFilter("bizstatus", ">=", bizStatusFrom));
        }

        if (!StringUtils.isEmpty(bizStatusTo)) {
            filters.add(new QFilter("bizstatus", "<=", bizStatusTo));
        }

        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    /**
     * Picks the accumulator results whose period contains the task. Accumulators with bsedstrategy
     * "2" are matched on the task end date; all others on the start date. Example: a result that
     * ends partway through the task contains the start date but not the end date, so it matches
     * only when its strategy is not "2".
     */
    private List<DynamicObject> queryAccResultBy(TaxTaskEntity task, Collection<Long> taxFileIds, String fields) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_accresult");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("taxfile.boid", "in", taxFileIds));
        // 按照累计周期查累计结果
        Date startDate = task.getStartDate();
        // 开始时间在范围内的
        QFilter dateFilterStart = new QFilter("accumulator.bsedstrategy", "!=", "2");
        dateFilterStart.and("startdate", "<=", startDate);
        dateFilterStart.and("enddate", ">=", startDate);
        Date endDate = task.getEndDate();
        QFilter dateFilterEnd = new QFilter("accumulator.bsedstrategy", "=", "2");
        dateFilterEnd.and("startdate", "<=", endDate);
        dateFilterEnd.and("enddate", ">=", endDate);

        filters.add(dateFilterEnd.or(dateFilterStart));

        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    /**
     * Returns details of the given results that are tied to tax data (taxdataid > 0), optionally
     * bounded by detailnum. A bound of 0 means unbounded, and the contain flags choose between
     * inclusive and strict comparison. With from = N, containFrom false and to = 0, the result is
     * every detail numbered above N.
     */
    protected List<DynamicObject> queryAccDetails(Collection<Long> accResultIds, int detailNumFrom, int detailNumTo,
                                                  boolean containFrom, boolean containTo, String fields) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_accdetail");
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        filters.add(new QFilter("accresult.id", "in", accResultIds));
        filters.add(new QFilter("taxdataid", ">", 0L));

        if (detailNumFrom != 0) {
            filters.add(new QFilter("detailnum", containFrom ? ">=" : ">", detailNumFrom));
        }

        if (detailNumTo != 0) {
            filters.add(new QFilter("detailnum", containTo ? "<=" : "<", detailNumTo));
        }

        DynamicObject[] query = serviceHelper.query(fields, filters.toArray(new QFilter[0]));
        return Lists.newArrayList(query);
    }

    /**
     * Marks the task's source data for deletion. Up to 999 keys are handled in one pass; 1000 or
     * more are split into chunks of 500, so 1200 keys run as 500, 500 and 200, which keeps each
     * in-filter bounded.
     */
    @Override
    public void markSrcDataToDel(TaxCalContext context, Long taskId) {
        Map<Long, List<String>> keyOfTask = context.dataKeyOfTaskMap();
        List<String> srcDataKeys = keyOfTask.get(taskId);
        if (CollectionUtils.isEmpty(srcDataKeys)) {
            return;
        }
        TaxTaskEntity taskEntity = context.getTaskById(taskId);
        if (srcDataKeys.size() < 1000) { // 小于 1000 时，直接执行
            doMarkSrcDataToDel(context, taskEntity, srcDataKeys);
        } else {
            List<List<String>> partition = Lists.partition(srcDataKeys, 500);
            for (final List<String> list : partition) {
                doMarkSrcDataToDel(context, taskEntity, list);
            }
        }
    }

    /**
     * Touches only basics with status "C". Basics never calculated (calstatus not "1") are deleted
     * together with their raw rows. Calculated ones are kept as status "D" and their raw rows set
     * to to-delete; mergeRawDataToTaxData later terminates such "D" data. All writes share one
     * transaction. A failure is logged, rolled back and rethrown.
     */
    protected void doMarkSrcDataToDel(TaxCalContext context, TaxTaskEntity taskEntity, List<String> srcDataKeys) {
        List<QFilter> filters = Lists.newArrayListWithExpectedSize(4);
        // With a null task the year-month filter is left out, so the keys match in every period.
        if (taskEntity != null) {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            // 限定任务所在年月
            filters.add(yearMonthFilter);
        }
        filters.add(new QFilter("rawdatakey", "in", srcDataKeys));
        filters.add(new QFilter("status", "in", "C"));
        HRBaseServiceHelper basicHelper = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        final DynamicObject[] rawDataBasic = basicHelper.query("id,status,calstatus",
                filters.toArray(new QFilter[0]));
        if (ArrayUtils.isEmpty(rawDataBasic)) {
            return;
        }

        // 已计算过的标记为删除，未计算过的直接删除
        List<Long> updateBasicIds = Lists.newArrayListWithExpectedSize(rawDataBasic.length);
        List<Long> deleteBasicIds = Lists.newArrayListWithExpectedSize(rawDataBasic.length);
        List<DynamicObject> updateBasic = Lists.newArrayListWithExpectedSize(rawDataBasic.length);
        for (final DynamicObject object : rawDataBasic) {
            if (!"1".equals(object.getString("calstatus"))) {
                deleteBasicIds.add(object.getLong("id"));
            } else {
                updateBasic.add(object);
                object.set("status", "D");
                updateBasicIds.add(object.getLong("id"));
            }
        }

        // The filter list is reused: it is cleared and rebuilt with the same year-month rule but
        // keyed only on the calculated basics that are being kept.
        filters.clear();
        if (taskEntity != null) {
            QFilter yearMonthFilter = new QFilter("yearmonth", "=", taskEntity.yearMonth());
            filters.add(yearMonthFilter);
        }
        filters.add(new QFilter("taxdatabasic.id", "in", updateBasicIds));

        HRBaseServiceHelper rawHelper = new HRBaseServiceHelper(appId + "_taxrawdata");
        final DynamicObject[] rawData = rawHelper.query("id,bizstatus", filters.toArray(new QFilter[0]));
        TXHandle required = TX.required();
        try {
            if (!ArrayUtils.isEmpty(rawData)) {
                for (DynamicObject datum : rawData) {
                    datum.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode());
                }
                rawHelper.save(rawData);
            }
            if (!CollectionUtils.isEmpty(updateBasic)) {
                basicHelper.save(updateBasic.toArray(new DynamicObject[0]));
            }
            if (!CollectionUtils.isEmpty(deleteBasicIds)) {
                rawHelper.deleteByFilter(new QFilter("taxdatabasic.id", "in", deleteBasicIds).toArray());
                basicHelper.deleteByFilter(new QFilter("id", "in", deleteBasicIds).toArray());
            }
        } catch (Exception ex) {
            required.markRollback();
            LOGGER.error("BaseTaxCalAppServiceImpl.doMarkSrcDataToDel", ex);
            throw ex;
        } finally {
            required.close();
        }
    }

    /**
     * Puts "1" under the operate key plus "Terminate" into the sitcs app cache and sets the report
     * status to "E". It always returns true.
     */
    @Override
    public boolean updateReportTerminate(String operateKey) {
        // 停止计算
        String terminateCacheKey = operateKey + "Terminate";
        IAppCache appCache = AppCache.get("sitcs");
        appCache.put(terminateCacheKey, "1");
        TaxReportAppService taxReportAppService = TaxReportAppService.lookUpSitAppReportService(appId);
        taxReportAppService.updateReportStatus(operateKey, "E");
        return true;
    }

    @Override
    public void updateReportSrcReceiveComplete(String operateKey) {
        TaxReportAppService taxReportAppService = TaxReportAppService.lookUpSitAppReportService(appId);
        // 接收源状态更新为 B
        taxReportAppService.updateReportStatus(operateKey, "B");
    }

    /**
     * Declared records come back newest modification first, and putIfAbsent keeps only the first
     * one per file. Each file therefore maps to the basic referenced by its latest declared
     * record. A file that was never declared has no entry, and doValidateFileInfo receives null
     * for it.
     */
    private Map<Long, DynamicObject> findLatestDeclareRecords(Set<Long> taxFileBoIds) {
        Map<Long, DynamicObject> declareRecords = Maps.newHashMapWithExpectedSize(taxFileBoIds.size());
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(appId + "_persondeclarerecord");
        // 找出报送状态为是的最近报送记录
        QFilter statusFilter = new QFilter("declarestatus", "=", YesOrNoEnum.YES.getCode());
        QFilter fileFilter = new QFilter("taxfile.boid", "in", taxFileBoIds);
        DynamicObject[] query = serviceHelper.query("id,taxfile,taxdatabasicid",
                new QFilter[]{statusFilter, fileFilter}, "modifytime desc");
        for (DynamicObject object : query) {
            declareRecords.putIfAbsent(object.getLong("taxfile.boid"), object.getDynamicObject("taxdatabasicid"));
        }
        return declareRecords;
    }

    /**
     * Task-scoped variant: merges the pushed parameters for the task's unfailed keys into raw data
     * and saves raw basics and rows at once through doSaveTaxAndRawData, without touching tax
     * data.
     */
    @Override
    public void mergeParamToRawData(TaxCalContext context, Long taskId) {
        Map<Long, List<String>> dataKeyOfTask = context.dataKeyOfTaskMap();
        if (CollectionUtils.isEmpty(dataKeyOfTask)) {
            return;
        }
        List<String> srcDataKeys = dataKeyOfTask.get(taskId);
        if (CollectionUtils.isEmpty(srcDataKeys)) {
            return;
        }
        Map<String, TaxCalUnit> taxCalUnitMap = doMergeSrcData(context, taskId, srcDataKeys);
        if (taxCalUnitMap == null) {
            return;
        }
        doSaveTaxAndRawData(context, taxCalUnitMap);
    }

    /**
     * Saves only raw data. Each unit's raw basics and category rows for its own source keys are
     * split into loaded and new rows. New basics get calstatus "1"; new rows get the new bizstatus
     * and rollback operation records. Both then receive real ids. The save runs under
     * TX.requiresNew, apart from any outer transaction: a failed save rolls back and throws a
     * generic message, while termination rolls back without throwing.
     */
    public void doSaveTaxAndRawData(TaxCalContext context, Map<String, TaxCalUnit> taxCalUnitMap) {
        List<DynamicObject> newRawBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> newRaw = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> oldRawBasic = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        List<DynamicObject> oldRaw = Lists.newArrayListWithExpectedSize(taxCalUnitMap.size());
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            TaxCalUnit value = entry.getValue();
            Map<String, TaxDataWrapper> taxRawDataMap = value.getTaxRawDataMap();
            List<String> dataKeys = value.getSrcDataKeys();
            for (String dataKey : dataKeys) {
                TaxDataWrapper wrapper = taxRawDataMap.get(dataKey);
                if (wrapper == null) {
                    continue;
                }
                DynamicObject basicData = wrapper.getBasicData();
                // getFromDatabase separates loaded rows from rows built in memory; only the
                // in-memory ones need generated ids and initial states.
                if (basicData.getDataEntityState().getFromDatabase()) {
                    oldRawBasic.add(basicData);
                } else {
                    basicData.set("calstatus", "1");
                    newRawBasic.add(basicData);
                }
                Map<Long, DynamicObject> categoryData = wrapper.getCategoryData();
                if (!CollectionUtils.isEmpty(categoryData)) {
                    for (Map.Entry<Long, DynamicObject> rawEntry : categoryData.entrySet()) {
                        DynamicObject rawData = rawEntry.getValue();
                        if (rawData.getDataEntityState().getFromDatabase()) {
                            oldRaw.add(rawData);
                        } else {
                            newRaw.add(rawData);
                            rawData.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode());
                            rawData.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId());
                            rawData.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId());
                            rawData.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId());
                            rawData.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId());
                            rawData.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId());
                            rawData.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
                            rawData.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
                        }
                    }
                }
            }
        }

        ORM orm = ORM.create();
        Map<Long, Long> newRawBasicIdMapping = Maps.newHashMapWithExpectedSize(newRawBasic.size());
        if (!CollectionUtils.isEmpty(newRawBasic)) {
            // Temporary ids of new basics are replaced by generated ones and recorded as old to
            // new, so new raw rows still pointing at a temporary basic id can be redirected below.
            mappingId(orm, newRawBasicIdMapping, newRawBasic);
        }
        if (!CollectionUtils.isEmpty(newRaw)) {
            Map<Long, Long> idMapping = Maps.newHashMapWithExpectedSize(newRaw.size());
            mappingId(orm, idMapping, newRaw);

            for (DynamicObject object : newRaw) {
                final Object basic = object.get("taxdatabasic");
                // taxdatabasic can hold a plain id or an object. Only a Long is looked up in the
                // mapping; an id not found there, such as one of an existing basic, is left as it
                // is.
                if (basic instanceof Long) {
                    Long newBasicId = newRawBasicIdMapping.get(basic);
                    if (newBasicId != null) {
                        object.set("taxdatabasic", newBasicId);
                    }
                } else {
                    object.set("taxdatabasic", basic);
                }
            }
        }

        TXHandle required = TX.requiresNew();
        OperationServiceImpl opImpl = new OperationServiceImpl();
        try {
            if (!CollectionUtils.isEmpty(newRawBasic)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        newRawBasic.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(oldRawBasic)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        oldRawBasic.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(newRaw)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        newRaw.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            if (!CollectionUtils.isEmpty(oldRaw)) {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        oldRaw.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            }
            // 存储完成后，判断是否请求终止
            if (context.isTerminated()) {
                required.markRollback();
            }
        } catch (Exception ex) {
            required.markRollback();
            LOGGER.error("By Alex saveTaxCalData error", ex);
            throw new KDBizException(ResManager.loadKDString("个税计算数据保存失败。",
                    "BaseSitAppServiceImpl_10", "sit-sitcs-business"));
        } finally {
            required.close();
        }
    }

    /**
     * Collects the units whose keys have no failure message yet and runs the cancel or calculation
     * merge on them. Returns null when every key has already failed, which mergeParamToRawData
     * treats as nothing to save; otherwise it returns the same map, now holding updated raw data.
     */
    public Map<String, TaxCalUnit> doMergeSrcData(TaxCalContext context, Long taskId, List<String> srcDataKeys) {
        Map<String, TaxCalUnit> taxCalUnitMap = Maps.newHashMapWithExpectedSize(srcDataKeys.size());
        context.computeBizMsgIfAbsent(0);
        Map<String, BizMessage> failMsg = context.bizFailMsg();
        for (String srcKey : srcDataKeys) {
            if (failMsg.containsKey(srcKey)) {
                continue;
            }
            taxCalUnitMap.put(srcKey, context.bizDataOf(srcKey));
        }
        if (CollectionUtils.isEmpty(taxCalUnitMap)) {
            return null;
        }
        TaxTaskEntity taskEntity = context.getTaskById(taskId);
        if (context.isCancelOp()) {
            mergeParamToRawDataForCancel(context, taskEntity, taxCalUnitMap);
        } else {
            mergeParamToRawDataForCal(context, taskEntity, taxCalUnitMap);
        }
        return taxCalUnitMap;
    }

    /**
     * Same dispatch as doMergeSrcData, but on a map the caller already built and without filtering
     * out failed keys first.
     */
    @Override
    public void mergeParamToRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> taxCalUnitMap) {
        if (taxCalContext.isCancelOp()) {
            mergeParamToRawDataForCancel(taxCalContext, taskEntity, taxCalUnitMap);
        } else {
            mergeParamToRawDataForCal(taxCalContext, taskEntity, taxCalUnitMap);
        }
    }

    /**
     * Rebuilds each unit's tax data from its raw data. The tax data's items are cleared, then
     * every non-terminated raw wrapper adds its active category rows. Missing tax-data categories
     * are created with temporary negative ids, each raw row is bound to its category through
     * taxdata, and items are merged one by one using the task's merge algorithm. Raw data marked
     * "D" is terminated instead, and prepare data is merged last. A merge failure marks the key
     * failed and stops that unit; units without tax data are removed from the map.
     */
    @Override
    public void mergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> dataMap) {
        HRBaseServiceHelper taxDataService = new HRBaseServiceHelper(taxCalContext.getAppId() + "_taxdata");
        // The counter starts at -1 and is decremented before use, so the first new category gets
        // -2, then -3. Negative values keep these temporary ids apart from the positive ones given
        // to new raw rows until saveTaxAndRawData swaps in real ids.
        AtomicInteger idGen = new AtomicInteger(-1);

        // The label lets a failure deep inside the category loop give up on the whole unit and
        // continue with the next entry.
        nextUnit:
        for (Iterator<Entry<String, TaxCalUnit>> iterator = dataMap.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, TaxCalUnit> entry = iterator.next();

            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();

            if (taxCalContext.isBizFail(srcDataKey)) {
                continue;
            }

            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            if (taxDataWrapper == null) {// 个税数据基础版本不存在，直接移除
                iterator.remove();
                continue;
            }
            // Items are cleared before merging, so the tax data is rebuilt from the current raw
            // data alone.
            taxDataWrapper.clearItems();
            Map<String, TaxDataWrapper> srcDataMap = taxCalUnit.getTaxRawDataMap();
            boolean isEmpty = false;
            if (!CollectionUtils.isEmpty(srcDataMap)) {
                for (Entry<String, TaxDataWrapper> srcWrapperEntry : srcDataMap.entrySet()) {
                    TaxDataWrapper srcWrapper = srcWrapperEntry.getValue();
                    Map<Long, DynamicObject> srcCategoryData = srcWrapper.getCategoryData();

                    Object basicStatus = srcWrapper.getBasicProp("status");
                    if ("E".equals(basicStatus)) { // 已经终止的数据，直接跳过
                        continue;
                    }
                    // A "D" basic was marked by doMarkSrcDataToDel. Here it and all its rows
                    // become terminated with the deleted business status, and it adds nothing to
                    // the tax data.
                    if ("D".equals(basicStatus)) { // 标记删除的数据，需要终止
                        srcWrapper.setBasicProp("status", "E");
                        for (Entry<Long, DynamicObject> srcEntry : srcCategoryData.entrySet()) {
                            DynamicObject value = srcEntry.getValue();
                            value.set("status", "E");
                            value.set("bizstatus", TaxDataBizStatusEnum.DO_DEL.getCode());
                        }
                        continue;
                    }
                    // Only during a real calculation, and only for the raw data of this run, are
                    // the version's file, unit and person fields copied onto raw rows; earlier
                    // pushes keep the values they were saved with.
                    if (!taxCalContext.isCancelOp() &&
                            taxCalUnit.isCurrentCal((String) srcWrapper.getBasicProp("rawdataKey"))) {

                        // 将个税数据基础信息复制到源数据
                        copyInfoFromDataBasicToRawData(taxDataWrapper, srcWrapper);
                    }
                    // 合并 源数据细数据 数据到 个税数据
                    for (Entry<Long, DynamicObject> srcCatEntry : srcCategoryData.entrySet()) {
                        Long taxCategoryId = srcCatEntry.getKey();
                        DynamicObject srcCategory = srcCatEntry.getValue();
                        if ("E".equals(srcCategory.getString("status"))) { // 已经终止的细数据，直接跳过
                            continue;
                        }
                        DynamicObject dataCategory = taxDataWrapper.getCategory(taxCategoryId);
                        // The unit's "TF" extra parameter is passed on to packageTaxData for
                        // subclasses; the base implementation does not read it.
                        Map<String, Object> taxFile = (Map<String, Object>) taxCalUnit.getExtraParam("TF");

                        if (dataCategory == null) {
                            dataCategory = taxDataService.generateEmptyDynamicObject();
                            dataCategory.set("id", idGen.decrementAndGet());

                            dataCategory.set("taxCategory", srcCategory.get("taxCategory"));
                            dataCategory.set("taxdatabasic", taxDataWrapper.getBasicData());
                            packageTaxData(taxCalContext, dataCategory, srcCategory, taskEntity, taxDataWrapper, taxFile);
                            taxDataWrapper.addCategoryData(dataCategory);
                        } else if ("E".equals(dataCategory.getString("status"))) {
                            dataCategory.set("taxunit", taxCalUnit.getTaxUnitId());
                        }
                        // taxfile and status are set on new and existing categories alike, so any
                        // category fed by live raw data ends up active.
                        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
                        dataCategory.set("status", "C");
                        // 绑定源数据与个税数据的关系
                        srcCategory.set("taxdata", dataCategory.get("id"));

                        // isPrepare false makes the merge skip items whose type is a tax result,
                        // since those come from the calculation and not from raw data.
                        BaseResult<?> res =
                                doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, srcCategory, taxCategoryId, false);

                        if (!res.isSuccess()) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                            // 合并失败，跳过该计算单元
                            continue nextUnit;
                        }
                    }
                    // （个税数据）当前归集记录
                    taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                }
            } else {
                // 无源数据时，终止本期所有个税数据
                isEmpty = true;
            }
            Map<Long, DynamicObject> categoryData = taxDataWrapper.getCategoryData();
            // 合并准备数据到各类别的个税数据
            if (!CollectionUtils.isEmpty(categoryData)) {
                // With no raw data at all, every category of the tax data is terminated. Otherwise
                // prepare data is merged with isPrepare true, and the first failure marks the key.
                if (isEmpty) {
                    for (Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                        objectEntry.getValue().set("status", "E");
                    }
                } else {
                    for (Entry<Long, DynamicObject> objectEntry : categoryData.entrySet()) {
                        Long catId = objectEntry.getKey();
                        DynamicObject prepareData = taxCalUnit.getPrepareData(catId);
                        if (prepareData == null) {
                            continue;
                        }
                        BaseResult<?> res =
                                doMergeRawDataToTaxData(taxCalContext, taskEntity, taxDataWrapper, prepareData, catId, true);

                        if (!res.isSuccess()) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.CAL_FORMULA_FAIL, res.getMessage());
                            // break leaves only the category loop; the outer loop still moves on
                            // to the next unit.
                            break;
                        }
                        // （个税数据）当前归集记录
                        taxDataWrapper.setBasicProp("refoprecord", taxCalContext.getFixParam("referOpId"));
                    }
                }
            }
        }
    }

    /**
     * Copies the version's file, tax unit id and person and employment references onto every raw
     * row of the wrapper, overwriting what packageTaxRawData set.
     */
    private void copyInfoFromDataBasicToRawData(TaxDataWrapper taxDataWrapper, TaxDataWrapper srcWrapper) {
        Map<Long, DynamicObject> categoryData = srcWrapper.getCategoryData();
        if (categoryData != null) {
            for (Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
                DynamicObject taxRawData = entry.getValue();
                taxRawData.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
                taxRawData.set("taxunit", taxDataWrapper.getBasicProp("taxunit.id"));
                taxRawData.set("employment", taxDataWrapper.getBasicProp("employment"));
                taxRawData.set("taxperson", taxDataWrapper.getBasicProp("taxperson"));
                taxRawData.set("percre", taxDataWrapper.getBasicProp("percre"));
                taxRawData.set("pernontsprop", taxDataWrapper.getBasicProp("pernontsprop"));
                taxRawData.set("empposorgrel", taxDataWrapper.getBasicProp("empposorgrel"));
            }
        }
    }


    /**
     * Rolls back the current push of each unit. A unit whose push is not the latest calculation
     * fails. A unit out of accumulation order is marked with the no-accumulation-order failure but
     * is still rolled back. Missing current raw data fails as already deleted, and any locked
     * category fails the unit. Local tasks terminate the raw basic and its rows; external tasks
     * only mark the rows to-delete.
     */
    private void mergeParamToRawDataForCancel(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                              Map<String, TaxCalUnit> taxCalUnitMap) {
        String messageRawDataSeqErr = ResManager.loadKDString(
                "未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        // 回滚计算结果时进行的数据校验
        nextUnit:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            TaxCalUnit taxCalUnit = entry.getValue();
            if (!taxCalUnit.isCurrentLatest(taxCalContext.isCancelOp(), taxCalContext.isSkipCalSeqValidate())) {
                // 这里取消计算时也需要校验是否回滚的最后一次计算
                taxCalContext.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                // With validate() set, the first error ends the cancel run with that message;
                // otherwise the next unit is tried.
                if (taxCalContext.validate()) {
                    taxCalContext.requestStatus(messageRawDataSeqErr);
                    return;
                } else {
                    continue;
                }
            } else if (taxCalUnit.isSkipCalSeqAndCancelOp(taxCalContext.isCancelOp())) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.NO_ACC_SEQ_CANCEL_OP, ResManager.loadKDString(
                        "个税计算回滚未按照“先计算后回滚”的顺序执行，可能会导致累计数据错误，重新进行计算可解决此问题。",
                        "BaseTaxCalAppServiceImpl_12", "sit-sitcs-business"));
            }

            // A null current raw data means the push is already gone, so a second delete is
            // refused with its own failure type.
            TaxDataWrapper currentRawData = taxCalUnit.currentRawData();
            if (currentRawData == null) {
                taxCalContext.doBizFailByDataKey(CalFailTypeEnum.RE_DELETE.of(
                        ResManager.loadKDString("数据已删除，不可重复删除。", "TaxCalCancelHandler_1",
                                "sit-sitcs-business")), srcDataKey);
                continue;
            }
            Map<Long, DynamicObject> categoryData = currentRawData.getCategoryData();
            for (Entry<Long, DynamicObject> catEntry : categoryData.entrySet()) {
                DynamicObject srcCategory = catEntry.getValue();
                // One locked category blocks the rollback of the whole push. The label skips to
                // the next unit unless validate() stops the request.
                if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                    String message = ResManager.loadKDString(
                            "源数据已锁定", "BaseSitAppServiceImpl_1", "sit-sitcs-business");
                    taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK, message);
                    if (taxCalContext.validate()) {
                        taxCalContext.requestStatus(message);
                        return;
                    } else {
                        continue nextUnit;
                    }
                }
            }
            if (taskEntity.isLocalCal()) {
                currentRawData.getBasicData().set("status", "E");
                categoryData.forEach((k, v) -> {
                    v.set("status", "E");
                });
            } else {// 外部计算的只设置为待删除
                categoryData.forEach((k, v) -> {
                    v.set("bizstatus", TaxDataBizStatusEnum.TO_DEL.getCode());
                });
            }
        }
    }

    /**
     * Turns each unit's pushed parameters (the items list of srcParam) into raw basic and category
     * rows. Failed keys are skipped, and an out-of-order push fails, stopping the whole run when
     * failFast is set. Amounts are first converted to the base currency when the context requires
     * it. The raw basic is reused or created with a temporary id, refilled and its items cleared;
     * each item then goes into its category row, created if absent. Unknown items, locked (local)
     * or reported (external) categories and extra-validation failures fail the unit.
     */
    private void mergeParamToRawDataForCal(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
                                           Map<String, TaxCalUnit> taxCalUnitMap) {
        // Starts at 1 and is incremented before use, so new raw basics and rows share the sequence
        // 2, 3 and onward. These temporary ids are replaced at save time.
        AtomicInteger idGen = new AtomicInteger(1);
        boolean currencyNeedConvert = taxCalContext.isNeedRateExchange();
        HRBaseServiceHelper taxRawDataBasicService = new HRBaseServiceHelper(appId + "_taxrawdatabasic");
        HRBaseServiceHelper taxRawDataService = new HRBaseServiceHelper(appId + "_taxrawdata");
        String messageRawDataSeqErr = ResManager.loadKDString(
                "未按推送个税顺序进行计算回滚。", "BaseTaxCalTask_2", "sit-sitcs-business");
        BizMessage msgRawDataSeqErr = CalFailTypeEnum.RAW_DATA_SEQ_ERROR.of(messageRawDataSeqErr);
        nextUnit:
        for (Map.Entry<String, TaxCalUnit> entry : taxCalUnitMap.entrySet()) {
            String srcDataKey = entry.getKey();
            if (taxCalContext.isBizFail(srcDataKey)) { // 跳过失败的单据
                continue;
            }

            TaxCalUnit taxCalUnit = entry.getValue();
            if (!taxCalUnit.isCurrentLatest(taxCalContext.isCancelOp(), taxCalContext.isSkipCalSeqValidate())) {
                // 检验是否按推送个税顺序进行计算
                taxCalContext.doBizFailByDataKey(msgRawDataSeqErr, srcDataKey);
                if (taxCalContext.failFast()) {
                    taxCalContext.requestStatus(messageRawDataSeqErr);
                    return;
                } else {
                    continue;
                }
            }

            Map<String, Object> srcParam = taxCalUnit.getSrcData();
            // 本位币金额转换
            if (currencyNeedConvert) {
                // The conversion rewrites itemValue in the pushed items in place, before they are
                // copied into raw rows. Raw rows therefore store the converted amounts, with the
                // pushed value kept as originalValue.
                convertExchangeRate(srcParam, taskEntity, taxCalContext.getRawCurrency().getId());
            }

            // 获取 当前源数据基础数据，不存在时新建
            TaxDataWrapper srcData = taxCalUnit.getTaxRawDataBasic(srcDataKey);

            DynamicObject taxDataBasic;

            if (srcData == null) {
                taxDataBasic = taxRawDataBasicService.generateEmptyDynamicObject();
                taxDataBasic.set("id", idGen.incrementAndGet());
                taxDataBasic.set("rawdatakey", srcDataKey);
                srcData = taxCalUnit.addTaxRawDataBasic(taxDataBasic);
            } else {
                taxDataBasic = srcData.getBasicData();
            }

            taxDataBasic.set("rawdatakey", srcDataKey);
            // package taxDataBasic here
            packageTaxRawDataBasic(taxDataBasic, taxCalUnit, taxCalContext, taskEntity);

            // srcstatus "0" resets the push state for this round; initOpRecord later sets it to
            // received or pushed.
            srcData.setBasicProp("srcstatus", "0");
            // 清理数据，等待重新填充
            srcData.clearItems();

            // 记录本次涉及的类别，未涉及的类别最后终止
            Set<Long> catIds = Sets.newHashSetWithExpectedSize(16);
            // 将源数据 追加到 srcData 中，此后才是完整的源数据
            List<Map<String, Object>> items = (List<Map<String, Object>>) srcParam.get("items");
            if (!CollectionUtils.isEmpty(items)) {
                for (Map<String, Object> item : items) {
                    Long taxCategoryId = (Long) item.get("taxCategoryId");
                    Long taxItemId = (Long) item.get("taxItemId");
                    // Items are looked up in the task. Only to build the failure message is the
                    // context's item map consulted, so the message can still name an item the task
                    // lacks; raw ids are shown when names are unknown.
                    TaxItemEntity taxItem = taskEntity.getTaxItem(taxItemId);
                    if (taxItem == null) {
                        taxItem = taxCalContext.getItemEntityMap().get(taxItemId);
                        TaxCategoryEntity taxCategory = taskEntity.getTaxCategory(taxCategoryId);
                        taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.ITEM_NOT_EXIST, ResManager.loadKDString(
                                "个税任务中不存在个税项目{0} - {1}", "BaseSitAppServiceImpl_1", "sit-sitcs-business",
                                taxItem == null ? taxItemId : LocaleString.fromMap(taxItem.getName()),
                                taxCategory == null ? taxCategoryId : taxCategory.getNameLocaleString()));
                        continue nextUnit;
                    }

                    // Set.add returns true only the first time a category appears in this push, so
                    // each category's old rows are cleared once and later items of that category
                    // add up. Example: items (A,1), (A,2), (B,3) clear A once and B once.
                    if (catIds.add(taxCategoryId)) {
                        srcData.clearCategoryAtFirst(taxCategoryId);
                    }

                    DynamicObject srcCategory = srcData.getCategory(taxCategoryId);

                    if (srcCategory == null) {
                        srcCategory = taxRawDataService.generateEmptyDynamicObject();
                        srcCategory.set("id", idGen.incrementAndGet());
                        srcCategory.set("taxdatabasic", srcData.getBasicData());
                        srcCategory.set("taxcategory", taxCategoryId);
                        srcData.addCategoryData(srcCategory);
                    } else if (taskEntity.isLocalCal()) {// （本地计算时）检验源数据是否已经锁定
                        if (YesOrNoEnum.isYes(srcCategory.getString("lockoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并锁定",
                                            "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                            continue nextUnit;
                        }
                    } else {// （外部计算时）检验源数据是否已经申报过
                        if (YesOrNoEnum.isYes(srcCategory.getString("reportoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并标记申报",
                                            "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                            continue nextUnit;
                        }
                    }

                    // 设置个税类别
                    srcCategory.set("taxcategory", taxCategoryId);

                    // 源数据细数据 包装字段
                    if (!packageTaxRawData(srcCategory, taxCalUnit, taxCalContext,
                            taskEntity, taxCategoryId)) {
                        continue nextUnit;
                    }

                    // 填充当前项目的值
                    DynamicObject itemObj = srcData.getItem(taxItemId, taxCategoryId);
                    // An existing item row is refilled; otherwise a new row is added to the
                    // category's entryentity collection.
                    if (itemObj == null) {
                        itemObj = srcCategory.getDynamicObjectCollection("entryentity").addNew();
                        itemObj.set("taxitem", taxItemId);
                    }

                    packageTaxRawDataEntry(itemObj, srcCategory, item, taxItem);
                    srcData.addItem(itemObj, taxCategoryId);
                }
            }

            // 校验模式下检查各类别的锁定/申报状态，否则终止本次未涉及的类别
            srcData.getCategoryData().forEach((k, val) -> {
                // In validate mode nothing is terminated; every category, including ones this push
                // did not mention, is checked for lock or report state. Otherwise the categories
                // the push did not mention are terminated. Example: raw rows for categories A and
                // B with a push containing only A leave B with status "E".
                if (taxCalContext.validate()) {
                    if (taskEntity.isLocalCal()) {// （本地计算时）检验源数据是否已经锁定
                        if (YesOrNoEnum.isYes(val.getString("lockoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并锁定",
                                            "BaseSitAppServiceImpl_1", "sit-sitcs-business"));
                        }
                    } else {// （外部计算时）检验源数据是否已经申报过
                        if (YesOrNoEnum.isYes(val.getString("reportoprecord.result"))) {
                            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.RAW_DATA_LOCK,
                                    ResManager.loadKDString("源数据已经推送并标记申报",
                                            "BaseSitAppServiceImpl_8", "sit-sitcs-business"));
                        }
                    }
                } else if (!catIds.contains(k)) {
                    val.set("status", "E");
                }
            });
        }
    }

    /**
     * Merges each entry item of one raw or prepare category into the tax data's item with the same
     * id and category. Items unknown to the task are skipped, and so are tax-result items unless
     * isPrepare is set. The merge algorithm is chosen by task, data direction, category and item;
     * it prepares its parameters and then merges. The first failing algorithm lookup or merge is
     * returned as it is, and items merged before it stay merged.
     */
    private BaseResult<?> doMergeRawDataToTaxData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            TaxDataWrapper taxDataWrapper, DynamicObject srcCategory, Long taxCategoryId, boolean isPrepare) {
        DynamicObjectCollection srcDataEntry = srcCategory.getDynamicObjectCollection("entryentity");
        for (DynamicObject srcItem : srcDataEntry) {
            long itemId = srcItem.getLong("taxitem.id");
            // taxitem may hold a bare id instead of a loaded object; then taxitem.id reads 0 and
            // the raw value is converted instead.
            if (itemId == 0) {// 取不到 id 时，直接转换 taxitem 的值
                itemId = BaseDataConverter.convert(srcItem.get("taxitem"), Long.class);
            }
            TaxItemEntity taxItemEntity = taskEntity.getTaxItem(itemId);
            // 非准备数据时，跳过算税结果类项目
            if (taxItemEntity == null || !isPrepare && CalTaxTypeEnum.fromTaxById(taxItemEntity.getCaltaxtypeId())) {
                continue;
            }
            Map<String, Object> param = new HashMap<>(16);
            // 获取合并算法
            BaseResult<MergeAlgorithm> algorithm = MergeAlgorithm.genMergeAlgorithm(taskEntity,
                    srcItem.getString("datadirect"), taxCategoryId, itemId, param);
            if (algorithm.isSuccess()) {
                // 进行单人单项合并
                DynamicObject taxItem = taxDataWrapper.getOrAddItem(itemId, taxCategoryId);

                MergeAlgorithm mergeAlgorithm = algorithm.getData();
                // 让算法生成必要的参数
                mergeAlgorithm.genParams(taxItem, srcItem, param, TaxDataMergeAlgorithmParamInitializer.INSTANCE);
                BaseResult<DynamicObject> merge = mergeAlgorithm.merge(taxItem, srcItem, param);
                if (!merge.isSuccess()) {
                    return merge;
                }
            } else {
                return algorithm;
            }
        }
        return BaseResult.success(null);
    }

    /**
     * Sorts every unit's rows into new and loaded lists for the four entities. It then generates
     * real ids for all new rows into one shared old-to-new mapping and saves in a fixed order: tax
     * basics, tax data, raw basics, raw data. Category rows of failed units are not saved, though
     * their basics are. Loaded category rows are saved only for categories calculated this time.
     * Each save throws on failure, which saveTaxCalData turns into a rollback.
     */
    private void saveTaxAndRawData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
        // Four category rows per unit is the starting size for the category lists.
        int dataSize = dataMap.size() * 4;
        List<DynamicObject> newDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldDataBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newData = new ArrayList<>(dataSize);
        List<DynamicObject> oldData = new ArrayList<>(dataSize);

        List<DynamicObject> newRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldRawBasic = new ArrayList<>(dataMap.size());
        List<DynamicObject> newRaw = new ArrayList<>(dataSize);
        List<DynamicObject> oldRaw = new ArrayList<>(dataSize);

        for (Entry<String, TaxCalUnit> groupEntry : dataMap.entrySet()) {
            TaxCalUnit calUnit = groupEntry.getValue();
            TaxDataWrapper taxData = calUnit.getTaxData();
            DynamicObject basicData = taxData.getBasicData();
            if (basicData.getDataEntityState().getFromDatabase()) {
                oldDataBasic.add(basicData);
            } else {
                newDataBasic.add(basicData);
            }
            // 个税数据
            if (!taxCalContext.isBizFail(groupEntry.getKey())) {
                Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
                for (Entry<Long, DynamicObject> dataEntry : categoryData.entrySet()) {
                    DynamicObject data = dataEntry.getValue();
                    if (data.getDataEntityState().getFromDatabase()) {
                        // isCurrentCalCat decides whether a loaded row belongs to this
                        // calculation; loaded rows of other categories are left out of the save.
                        if (calUnit.isCurrentCalCat(dataEntry.getKey())) {
                            oldData.add(data);
                        }
                    } else {
                        newData.add(data);
                    }
                }
            }
            // 源数据
            Map<String, TaxDataWrapper> srcDataMap = calUnit.getTaxRawDataMap();
            if (!CollectionUtils.isEmpty(srcDataMap)) {
                for (Entry<String, TaxDataWrapper> srcEntry : srcDataMap.entrySet()) {
                    TaxDataWrapper srcData = srcEntry.getValue();
                    if (srcData == null) {
                        continue;
                    }
                    DynamicObject srcBasic = srcData.getBasicData();
                    if (srcBasic.getDataEntityState().getFromDatabase()) {
                        oldRawBasic.add(srcBasic);
                    } else {
                        newRawBasic.add(srcBasic);
                    }
                    // 源数据详细数据
                    Map<Long, DynamicObject> srcDataCatMap = srcData.getCategoryData();
                    for (Entry<Long, DynamicObject> srcDataCatEntry : srcDataCatMap.entrySet()) {
                        DynamicObject srcDataCat = srcDataCatEntry.getValue();
                        if (srcDataCat.getDataEntityState().getFromDatabase()) {
                            if (calUnit.isCurrentCalCat(srcDataCatEntry.getKey())) {
                                oldRaw.add(srcDataCat);
                            }
                        } else {
                            newRaw.add(srcDataCat);
                        }
                    }
                }
            }
        }
        ORM orm = ORM.create();
        // One map holds old-to-new ids for all four lists, so raw rows can be redirected to either
        // new tax data or new raw basics. It is filled before extraDataDealBeforeSave runs, so the
        // hook already sees the ids that will be stored.
        Map<Long, Long> idMapping = new HashMap<>(dataMap.size() * 8);
        mappingId(orm, idMapping, newDataBasic);
        mappingId(orm, idMapping, newData);
        mappingId(orm, idMapping, newRawBasic);
        mappingId(orm, idMapping, newRaw);
        // 保存前的扩展处理
        extraDataDealBeforeSave(taxCalContext, taskEntity, dataMap);

        OperationServiceImpl opImpl = new OperationServiceImpl();
        if (!oldDataBasic.isEmpty()) {
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    oldDataBasic.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }
        if (!newDataBasic.isEmpty()) {
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    newDataBasic.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }

        if (!oldData.isEmpty()) {
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    oldData.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }

        if (!newData.isEmpty()) {
            // New tax-data rows are redirected from temporary basic ids to generated ones before
            // they are saved; see saveNewTaxData.
            saveNewTaxData(newData, idMapping, opImpl);
        }

        if (!oldRawBasic.isEmpty()) {
            // Runs before the save but after mappingId, so each unit's rawBasicId extra holds the
            // real id.
            rawBasicIdToBatch(oldRawBasic, taxCalContext);
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    oldRawBasic.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }

        if (!newRawBasic.isEmpty()) {
            rawBasicIdToBatch(newRawBasic, taxCalContext);
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    newRawBasic.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }

        // taxdata on loaded raw rows may point at a tax-data row created in this run. Its
        // temporary id is replaced by the generated one, and existing ids pass through unchanged.
        if (!oldRaw.isEmpty()) {
            for (DynamicObject raw : oldRaw) {
                final Object taxDataId = raw.get("taxdata");
                if (taxDataId instanceof Long) {
                    Long taxData = idMapping.get(taxDataId);
                    if (taxData != null) {
                        raw.set("taxdata", taxData);
                    }
                } else {
                    raw.set("taxdata", taxDataId);
                }
            }

            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    oldRaw.toArray(new DynamicObject[0]), operateOption);
            // Loaded rows go through rawDataToBatch with force false, so only rows of each file's
            // current key feed the result items; new rows below use force true.
            rawDataToBatch(oldRaw, taxCalContext, false);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        }

        if (!newRaw.isEmpty()) {
            for (DynamicObject raw : newRaw) {
                final Object taxdataId = raw.get("taxdata");
                if (taxdataId instanceof Long) {
                    Long taxData = idMapping.get(taxdataId);
                    if (taxData != null) {
                        raw.set("taxdata", taxData);
                    }
                } else {
                    raw.set("taxdata", taxdataId);
                }

                final Object taxDataBasicId = raw.get("taxdatabasic");
                if (taxDataBasicId instanceof Long) {
                    Long taxDataBasic = idMapping.get(taxDataBasicId);
                    if (taxDataBasic != null) {
                        raw.set("taxdatabasic", taxDataBasic);
                    }
                } else {
                    raw.set("taxdatabasic", taxDataBasicId);
                }
            }

            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    newRaw.toArray(new DynamicObject[0]), operateOption);

            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
            rawDataToBatch(newRaw, taxCalContext, true);
        }
    }

    /**
     * Points each new tax-data row at its basic's generated id when that basic was also new in
     * this run, then saves all rows in one operation and throws the operation's message on
     * failure.
     */
    private void saveNewTaxData(List<DynamicObject> newData, Map<Long, Long> idMapping, OperationServiceImpl opImpl) {
        for (DynamicObject data : newData) {
            final Object basic = data.get("taxdatabasic");
            if (basic instanceof Long) {
                Long dataId = BaseDataConverter.convert(basic, Long.class);
                Long taxDataBasic = idMapping.get(dataId);
                if (taxDataBasic != null) {
                    data.set("taxdatabasic", taxDataBasic);
                }
            } else {
                data.set("taxdatabasic", basic);
            }
        }

        OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
        OperationResult res = opImpl.localInvokeOperation("save",
                newData.toArray(new DynamicObject[0]), operateOption);

        if (!res.isSuccess()) {
            throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
        }
    }

    /**
     * Collects the accumulator results and details of every successful unit from its extra
     * parameters. AC gives, per category, the accumulated values keyed by accumulator code;
     * AC_RESULT and AC_DETAIL hold the rows; AC_ROLL_RESULT and AC_ROLL_DETAIL hold rows of an
     * earlier calculation to restore or delete. Results are saved before details, new ones first
     * with generated ids, so new details can point at their result. Each save falls back to a
     * plain HRBaseServiceHelper save when the operation fails.
     */
    private void saveAccData(TaxCalContext taxCalContext, TaxTaskEntity taskEntity,
            Map<String, TaxCalUnit> dataMap) {
        List<DynamicObject> newAccResults = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccResults = new ArrayList<>(dataMap.size());
        List<DynamicObject> newAccDetails = new ArrayList<>(dataMap.size());
        List<DynamicObject> oldAccDetails = new ArrayList<>(dataMap.size());
        // 新增的累计明细在保存前取不到累计结果的真实ID，这里存一下明细与累计结果的映射关系方便后续填充
        Map<DynamicObject, DynamicObject> detailAndResultMap = new HashMap<>(dataMap.size());
        List<Long> delDetailIds = Lists.newArrayListWithExpectedSize(dataMap.size());
        // One user id and one timestamp are stamped on every row through distinguishNewOrOld.
        long currUserId = RequestContext.get().getCurrUserId();
        final Date date = new Date();
        // Entity names are taken from the first result and the first detail met, since rows are
        // handled as generic dynamic objects. They are needed for id generation and for the detail
        // helper.
        String resultCode = null;
        String detailCode = null;

        for (Entry<String, TaxCalUnit> taxDataSrcGroupEntry : dataMap.entrySet()) {
            TaxCalUnit taxCalUnit = taxDataSrcGroupEntry.getValue();
            if (taxCalContext.isBizFail(taxDataSrcGroupEntry.getKey())) {
                continue;
            }
            // 累计项目
            Map<Long, Map<String, AddSumVO>> cateAddSumVOMap = (Map<Long, Map<String, AddSumVO>>) taxCalUnit
                    .getExtraParam("AC");
            // 累计器
            Map<String, DynamicObject> accResultMap = (Map<String, DynamicObject>) taxCalUnit
                    .getExtraParam("AC_RESULT");
            Map<String, DynamicObject> accDetailMap = (Map<String, DynamicObject>) taxCalUnit
                    .getExtraParam("AC_DETAIL");
            // 回滚的累计结果和累计明细
            Map<String, DynamicObject> rollAccToResultMap = (Map<String, DynamicObject>) taxCalUnit
                    .getExtraParam("AC_ROLL_RESULT");
            Map<String, DynamicObject> rollAccToDetailMap = (Map<String, DynamicObject>) taxCalUnit
                    .getExtraParam("AC_ROLL_DETAIL");
            TaxDataWrapper taxDataWrapper = taxCalUnit.getTaxData();
            if (!CollectionUtils.isEmpty(cateAddSumVOMap)) {
                for (Entry<Long, Map<String, AddSumVO>> cateAddSumVOEntry : cateAddSumVOMap.entrySet()) {
                    DynamicObject taxData = taxDataWrapper.getCategory(cateAddSumVOEntry.getKey());
                    if (taxData == null) {
                        continue;
                    }
                    long taxDataId = taxData.getLong("id");

                    for (Entry<String, AddSumVO> addSumVOEntry : cateAddSumVOEntry.getValue().entrySet()) {
                        final String accUniqueCode = addSumVOEntry.getKey();

                        // A code with no result row is ignored together with its rollback rows and
                        // its detail.
                        DynamicObject accResult = accResultMap.get(accUniqueCode);
                        if (accResult == null) {
                            continue;
                        }
                        // A rollback result row, when present, is saved as a loaded row, while a
                        // rollback detail is only deleted.
                        if (rollAccToResultMap != null) {
                            final DynamicObject oldAccResultDyn = rollAccToResultMap.get(accUniqueCode);
                            if (oldAccResultDyn != null) {
                                oldAccResults.add(oldAccResultDyn);
                            }
                        }
                        if (rollAccToDetailMap != null) {
                            final DynamicObject delDetailDyn = rollAccToDetailMap.get(accUniqueCode);
                            if (delDetailDyn != null) {
                                delDetailIds.add(delDetailDyn.getLong("id"));
                            }
                        }
                        DynamicObject accDetail = accDetailMap.get(accUniqueCode);

                        if (StringUtils.isEmpty(resultCode)) {
                            resultCode = accResult.getDynamicObjectType().getName();
                        }
                        if (StringUtils.isEmpty(detailCode) && accDetail != null) {
                            detailCode = accDetail.getDynamicObjectType().getName();
                        }
                        if (accResult != null) {
                            distinguishNewOrOld(accResult, newAccResults, oldAccResults, currUserId, date);
                        }

                        // When the tax-data category is terminated, the result's actual period is
                        // restored from its last values and the detail is deleted rather than
                        // saved, undoing this calculation's contribution.
                        if (accDetail != null) {
                            // 个税数据已终止时，恢复累计结果的实际期间并删除累计明细
                            if ("E".equals(taxData.getString("status"))) {
                                accResult.set("actualstartdate", accResult.getDate("lastactualstartdate"));
                                accResult.set("actualenddate", accResult.getDate("lastactualenddate"));
                                delDetailIds.add(accDetail.getLong("id"));
                            } else {
                                // The detail stores the tax-data id, which saveTaxAndRawData has
                                // already replaced with the real id. Only new details are recorded
                                // against their result, because they get the result's id at save
                                // time.
                                accDetail.set("taxdataid", taxDataId);
                                // 若是新增的累计明细，则记录其对应的累计结果，保存时再设置
                                if (distinguishNewOrOld(accDetail, newAccDetails, oldAccDetails, currUserId, date)) {
                                    detailAndResultMap.put(accDetail, accResult);
                                }
                            }
                        }

                    }
                }
            }
        }

        ORM orm = ORM.create();
        HRBaseServiceHelper detailHelper = new HRBaseServiceHelper(detailCode);

        // 先存累计结果，以便于存累计明细
        OperationServiceImpl opImpl = new OperationServiceImpl();
        if (!CollectionUtils.isEmpty(newAccResults)) {
            // Result ids are generated before saving because saveNewAccDetails reads each result's
            // id when it fills in the new details.
            long[] resultIds = orm.genLongIds(resultCode, newAccResults.size());
            for (int i = 0; i < resultIds.length; i++) {
                newAccResults.get(i).set("id", resultIds[i]);
            }
            try {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        newAccResults.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            } catch (Exception ex) {
                // On any failure, including an unsuccessful operation result turned into an
                // exception, the rows are saved directly through the entity helper; the error is
                // only logged.
                LOGGER.error("save newAccResults error", ex);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(newAccResults.get(0)
                        .getDataEntityType().getName());
                serviceHelper.save(newAccResults.toArray(new DynamicObject[0]));
            }
            LOGGER.info("xyz saveAccData newAccResults size = " + newAccResults.size());
        }
        if (!CollectionUtils.isEmpty(oldAccResults)) {
            try {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        oldAccResults.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            } catch (Exception ex) {
                LOGGER.error("save oldAccResults error", ex);
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(oldAccResults.get(0)
                        .getDataEntityType().getName());
                serviceHelper.save(oldAccResults.toArray(new DynamicObject[0]));
            }
        }

        if (!CollectionUtils.isEmpty(newAccDetails)) {
            saveNewAccDetails(newAccDetails, detailAndResultMap, detailCode, orm, opImpl);
        }
        // 保存旧的累计明细并删除待删除的累计明细
        saveOldAccDetails(oldAccDetails, delDetailIds, detailHelper, opImpl);
    }

    /**
     * Saves loaded details with the same fallback as results, then deletes the queued details.
     * remove(0L) uses List.remove(Object), so it drops one zero id, left by a rollback or
     * terminated detail that was never saved.
     */
    private void saveOldAccDetails(List<DynamicObject> oldAccDetails, List<Long> delDetailIds,
                                   HRBaseServiceHelper detailHelper, OperationServiceImpl opImpl) {
        // 保存旧的累计明细，失败时改用 HRBaseServiceHelper 保存
        if (!CollectionUtils.isEmpty(oldAccDetails)) {
            try {
                OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
                OperationResult res = opImpl.localInvokeOperation("save",
                        oldAccDetails.toArray(new DynamicObject[0]), operateOption);
                if (!res.isSuccess()) {
                    throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
                }
            } catch (Exception ex) {
                LOGGER.error("saveOldAccDetails error", ex);
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                LOGGER.debug("un hint as normal, just for unit test");
                detailHelper.save(oldAccDetails.toArray(new DynamicObject[0]));
            }
        }
        if (!CollectionUtils.isEmpty(delDetailIds)) {
            delDetailIds.remove(0L);
            detailHelper.delete(delDetailIds.toArray(new Object[0]));
        }
    }

    /**
     * Gives each new detail a generated id and the id of the result recorded for it in
     * detailAndResultMap, then saves with the usual fallback. Every new detail is in that map,
     * because saveAccData adds it whenever distinguishNewOrOld reports it new.
     */
    private void saveNewAccDetails(List<DynamicObject> newAccDetails,
                                   Map<DynamicObject, DynamicObject> detailAndResultMap, String detailCode,
                                   ORM orm, OperationServiceImpl opImpl) {
        long[] detailIds = orm.genLongIds(detailCode, newAccDetails.size());
        LOGGER.info("xyz saveAccData newAccDetails detailIds size = " + detailIds.length);
        for (int i = 0; i < detailIds.length; i++) {
            final DynamicObject accDetail = newAccDetails.get(i);
            accDetail.set("id", detailIds[i]);
            // Depends on saveAccData having given new results their ids first, so the result id
            // read here is already final.
            accDetail.set("accresult", detailAndResultMap.get(accDetail).get("id"));
        }
        LOGGER.info("xyz saveAccData newAccDetails size= " + newAccDetails.size());
        try {
            OperateOption operateOption = SitDataServiceHelper.unLimitPermissionOption();
            OperationResult res = opImpl.localInvokeOperation("save",
                    newAccDetails.toArray(new DynamicObject[0]), operateOption);
            if (!res.isSuccess()) {
                throw new KDBizException(SitDataServiceHelper.resolveMessage(res));
            }
        } catch (Exception ex) {
            LOGGER.error("saveNewAccDetails error", ex);
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            LOGGER.debug("un hint as normal, just for unit test");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(detailCode);
            serviceHelper.save(newAccDetails.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Replaces the ids of in-memory rows with ids generated for the first row's entity type and
     * records each old-to-new pair, so all rows in one call must share that type. Example:
     * temporary ids 2 and 3 become generated ids g1 and g2, mapping 2 to g1 and 3 to g2.
     */
    private void mappingId(ORM orm, Map<Long, Long> idMapping, List<DynamicObject> data) {
        if (CollectionUtils.isEmpty(data)) {
            return;
        }
        final long[] ids = orm.genLongIds(data.get(0).getDataEntityType().getName(), data.size());
        for (int i = 0; i < ids.length; i++) {
            long oldId = data.get(i).getLong("id");
            idMapping.put(oldId, ids[i]);
            data.get(i).set("id", ids[i]);
        }
    }

    /**
     * Passes calculated values back to the caller's batch. For each raw row, tax-result items are
     * appended to the unit's srcData list "itemsRes" as category id, item id and calvalue; srcData
     * or the list is created when absent. Without force, a row is used only when its key is the
     * current key for its tax file, so older raw data of the same file is skipped.
     */
    protected void rawDataToBatch(List<DynamicObject> rawData, TaxCalContext taxCalContext, boolean force) {
        for (DynamicObject raw : rawData) {
            String rawDataKey = raw.getString("taxdatabasic.rawdatakey");
            if (!force) {
                final Object taxfile = raw.get("taxfile");
                Long taxFileId;
                if (taxfile instanceof DynamicObject) {
                    taxFileId = ((DynamicObject) taxfile).getLong("boid");
                } else {
                    taxFileId = BaseDataConverter.convert(taxfile, Long.class);
                }
                // The tax file may be a loaded object or a bare id; either way it is reduced to a
                // Long to find the file's current data key.
                String dataKey = taxCalContext.getDataKey(taxFileId);
                if (!ObjectUtils.nullSafeEquals(dataKey, rawDataKey)) {
                    // 跳过非本次计算的源数据
                    continue;
                }
            }
            TaxCalUnit calUnit = taxCalContext.bizDataOf(rawDataKey);
            if (calUnit == null) {
                continue;
            }

            final Object cat = raw.get("taxcategory");
            Long catId;
            if (cat instanceof DynamicObject) {
                catId = ((DynamicObject) cat).getLong("id");
            } else {
                catId = BaseDataConverter.convert(cat, Long.class);
            }

            Map<String, Object> data = calUnit.getSrcData();
            if (data == null) {
                data = Maps.newHashMapWithExpectedSize(8);
                calUnit.setSrcData(data);
            }

            List<Map<String, Object>> items = (List<Map<String, Object>>) data.get("itemsRes");
            if (items == null) {
                items = new ArrayList<>(10);
                data.put("itemsRes", items);
            }

            final DynamicObjectCollection entryEntity = raw.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryEntity) {
                // Only items whose data direction marks them as tax results flow back to the
                // batch; all other entries are skipped.
                if (CalTaxTypeEnum.fromTaxByCode(entry.getString("datadirect"))) {
                    Map<String, Object> item = new HashMap<>(16);
                    item.put("taxCategory", catId);
                    final Object taxItem = entry.get("taxitem");
                    Long itemId;
                    if (taxItem instanceof DynamicObject) {
                        itemId = ((DynamicObject) taxItem).getLong("id");
                    } else {
                        itemId = BaseDataConverter.convert(taxItem, Long.class);
                    }
                    item.put("taxItem", itemId);
                    item.put("itemValue", entry.get("calvalue"));
                    items.add(item);
                }
            }
        }
    }

    /**
     * Stores each raw basic's saved id on its unit as the "rawBasicId" extra parameter; keys
     * without a unit are ignored.
     */
    private void rawBasicIdToBatch(List<DynamicObject> rawDataBasic, TaxCalContext dataBatch) {
        for (DynamicObject rawBasic : rawDataBasic) {
            String rawDataKey = rawBasic.getString("rawdatakey");
            TaxCalUnit data = dataBatch.bizDataOf(rawDataKey);
            if (data == null) {
                continue;
            }
            data.setExtraParam("rawBasicId", rawBasic.getLong("id"));
        }
    }


    /**
     * An id of 0 means the row was never saved: creator fields are set and the row goes to the new
     * list, otherwise to the old list. Modifier fields are set either way. Returns true for new
     * rows so the caller can record extra data for them.
     */
    private boolean distinguishNewOrOld(DynamicObject accObject, List<DynamicObject> newAccObjects,
                                        List<DynamicObject> oldAccObjects,
                                        long currUserId, Date date) {
        boolean isNew = false;
        if (accObject.getLong("id") == 0L) {
            accObject.set("creator", currUserId);
            accObject.set("createtime", date);
            newAccObjects.add(accObject);
            isNew = true;
        } else {
            oldAccObjects.add(accObject);
        }
        accObject.set("modifier", currUserId);
        accObject.set("modifytime", date);
        return isNew;
    }

    /**
     * Fills a new tax-data category from the task (year-month, task id), the version basic (file,
     * unit, org, person references, company) and the raw category (tax category, employment,
     * person). Protected so subclasses can add fields; the taxFile map is not read here.
     */
    protected void packageTaxData(TaxCalContext taxCalContext, DynamicObject dataCategory, final DynamicObject srcCategory,
                                  final TaxTaskEntity taskEntity, TaxDataWrapper taxDataWrapper, Map<String, Object> taxFile) {

        final DynamicObject basicData = taxDataWrapper.getBasicData();
        dataCategory.set("yearmonth", taskEntity.yearMonth());
        dataCategory.set("taxtask", taskEntity.getId());
        dataCategory.set("taxdatabasic", basicData);
        dataCategory.set("taxfile", taxDataWrapper.getBasicProp("taxfile"));
        dataCategory.set("taxunit", taxDataWrapper.getBasicProp("taxunit"));
        dataCategory.set("org", taxDataWrapper.getBasicProp("org"));
        dataCategory.set("taxCategory", srcCategory.get("taxCategory"));

        dataCategory.set("employment", srcCategory.get("employment"));
        dataCategory.set("taxperson", srcCategory.get("taxperson"));
        dataCategory.set("percre", basicData.get("percre"));
        dataCategory.set("pernontsprop", basicData.get("pernontsprop"));
        dataCategory.set("empposorgrel", basicData.get("empposorgrel"));
        dataCategory.set("company", basicData.get("company"));
    }

    /**
     * Fails the unit's key as already reported as soon as one tax-data category has a reported
     * operation record. Units without tax data or categories pass.
     */
    private void doValidateDataInfo(TaxCalContext taxCalContext,
                                    TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit) {
        TaxDataWrapper taxData = taxCalUnit.getTaxData();
        if (taxData == null) {
            return;
        }
        Map<Long, DynamicObject> categoryData = taxData.getCategoryData();
        if (categoryData == null) {
            return;
        }
        for (Entry<Long, DynamicObject> entry : categoryData.entrySet()) {
            DynamicObject value = entry.getValue();
            if (TaxTaskGuideOpEnum.isYes(value.getString("reportoprecord.result"))) {
                taxCalContext.doBizFailByDataKey(taxCalUnit.getSrcDataKey(), CalFailTypeEnum.DATA_REPORTED,
                        ResManager.loadKDString("个税数据已申报，不可再次计算。", "BaseTaxCalAppServiceImpl_6",
                                "sit-sitcs-business"));
                return;
            }
        }
    }

    /**
     * Checks a unit's file version in a fixed order and records the states as extra parameters for
     * later stages. Tax status must be yes, or the unit fails. If the person is not declared, the
     * unit fails when the task needs declaration and otherwise gets a calculated-but-not-declared
     * message. If declared, the version must match the latest declared one. Local tasks then check
     * prepare data when needPrePareData says it applies, failing or warning by the same
     * declaration rule.
     */
    protected void doValidateFileInfo(TaxCalContext taxCalContext,
                                      TaxTaskEntity taskEntity, TaxCalUnit taxCalUnit, final DynamicObject declareRecord) {
        if (taxCalContext.isCancelOp()) {
            return;
        }
        String taxStatus =
                BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("taxfile.taxstatus"));
        // States are stored on the unit as strings, with "1" or "0" used for declare and prepare
        // status, so later steps can read them without querying the version again.
        taxCalUnit.setExtraParam("taxstatus", taxStatus);

        // 个税任务是否启用报送
        final boolean needDeclare = taskEntity.isNeedDeclare();
        taxCalUnit.setExtraParam("isNeedDeclare", needDeclare);

        final String bizStatus =
                BaseDataConverter.toString(taxCalUnit.getTaxData().getBasicProp("bizstatus"));
        taxCalUnit.setExtraParam("bizStatus", bizStatus);

        String srcDataKey = taxCalUnit.getSrcDataKey();

        if (!YesOrNoEnum.isYes(taxStatus)) {
            // 停止算税
            taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_QUIT_TAX, ResManager
                    .loadKDString("该个税档案已停止算税。", "BaseTaxCalAppServiceImpl_0", "sit-sitcs-business"));
            return;
        }

        if (!YesOrNoEnum.isYes(
                BaseDataConverter.toString(
                        taxCalUnit.getTaxData().getBasicProp("declarestatus")))) {
            // 人员未报送
            taxCalUnit.setExtraParam("declareStatus", "0");
            if (needDeclare) {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.PERSON_NOT_SUBMIT,
                        ResManager.loadKDString("人员未报送，不能参与计算。",
                                "BaseTaxCalAppServiceImpl_3", "sit-sitcs-business"));
                return;
            } else {
                taxCalContext.doBizFailByDataKey(srcDataKey, CalFailTypeEnum.FILE_NOT_DECLARE,
                        ResManager.loadKDString("已计算成功，但人员未报送。",
                                "BaseTaxCalAppServiceImpl_4", "sit-sitcs-business"));
            }
        } else {
            taxCalUnit.setExtraParam("declareStatus", "1");
            if (!fileVersionIsLatestDeclare(
                    taxCalUnit.getTaxData().getBasicData(), declareRecord)) {
                taxCalContext.doBizFailByDataKey(srcDataKey,
                        CalFailTypeEnum.FILE_NOT_LATEST_DECLARED,
                        ResManager.loadKDString(
                                "计算使用的个税档案版本不是最近导出报送表并标记的版本，"
                                        + "请在个税任务{0}{1}中再做一次个税人员导出报送表并标记。",
                                "BaseTaxCalAppServiceImpl_8", "sit-sitcs-business",
                                taskEntity.getNumber(), taskEntity.getNameLocalString()));
                return;
            }
        }

        if (taskEntity.isLocalCal()) {
            if (!YesOrNoEnum.isYes(
                    BaseDataConverter.toString(
                            taxCalUnit.getTaxData().getBasicProp("preparestatus")))
            && needPrePareData(taxCalUnit)
            ) {
                // 算税数据没有准备
                taxCalUnit.setExtraParam("prepareStatus", "0");
                if (needDeclare) {
                    // 算税数据未准备完成，不能参与计算
                    taxCalContext.doBizFailByDataKey(srcDataKey,
                            CalFailTypeEnum.PREPARE_DATA_NOT_READY_FAIL,
                            ResManager.loadKDString("算税数据未准备完成，不能参与计算。",
                                    "BaseTaxCalAppServiceImpl_1", "sit-sitcs-business"));
                } else {
                    taxCalContext.doBizFailByDataKey(srcDataKey,
                            CalFailTypeEnum.PREPARE_DATA_NOT_READY_WARN,
                            ResManager.loadKDString("已计算成功，但算税数据未准备完成。",
                                    "BaseTaxCalAppServiceImpl_2", "sit-sitcs-business"));
                }
            } else {
                // 已准备
                taxCalUnit.setExtraParam("prepareStatus", "1");
            }
        }
    }

    /**
     * True only when the version's employment taxpayer type id equals the fixed id; every other
     * unit is treated as already prepared. Subclasses can override it.
     */
    protected boolean needPrePareData(TaxCalUnit taxCalUnit) {
        return ObjectUtils.nullSafeEquals(taxCalUnit.getTaxData().getBasicData()
                .get("employment.taxpayertype.id"), 1038305410060130304L);
    }

    /**
     * 判断计算使用的是否最近报送版本
     *
     * @param dataBasic     计算使用的个税档案版本
     * @param declareRecord 最近报送记录对应的版本
     */
    private boolean fileVersionIsLatestDeclare(final DynamicObject dataBasic, final DynamicObject declareRecord) {
        // No declared record, or a version whose changetype is "0", passes. Otherwise the same id
        // passes, and a different version still passes when file, contact, employment, overseas,
        // special-info, bank-card, investor and credential references all match.
        if (declareRecord != null && !"0".equals(dataBasic.get("changetype"))) {
            if (dataBasic.getLong("id") == declareRecord.getLong("id")) {
                return true;
            }
            // 核心变更信息：判断是否一致
            return dataBasic.getLong("taxfile.id") == declareRecord.getLong("taxfile.id")
                    && dataBasic.getLong("taxcontact.id") == declareRecord.getLong("taxcontact.id") // 个人联系信息
                    && dataBasic.getLong("employment.id") == declareRecord.getLong("employment.id") // 任职受雇信息
                    && dataBasic.getLong("overseasperson.id") == declareRecord.getLong("overseasperson.id") // 涉外人员信息
                    && dataBasic.getLong("specialinfo.id") == declareRecord.getLong("specialinfo.id") // 人员特殊信息
                    && dataBasic.getLong("bankcard.id") == declareRecord.getLong("bankcard.id") // 开户银行卡信息
                    && dataBasic.getLong("investor.id") == declareRecord.getLong("investor.id") // 出资信息
                    && dataBasic.getLong("percre.id") == declareRecord.getLong("percre.id");
        } else {
            return true;
        }
    }

    /**
     * Remote call to the app's tax-data-basic service that creates new versions for the files. The
     * result is cast to a list of basics, which genTaxDataBasics reloads by id.
     */
    protected List<DynamicObject> generateTaxDataBasics(final TaxTaskEntity taskEntity, Set<Long> taxFileIds) {
        return (List<DynamicObject>) SITMServiceUtils.invokeSITService(appId, "TaxDataBasicApiService", "createNewTaxDataBasic",
                new Object[] { taskEntity, taxFileIds });
    }

    /**
     * Remote call that updates the given versions for the task. confirmFileVersion ignores the
     * returned list and queries the versions again instead.
     */
    protected List<DynamicObject> doConfirmFileVersion(final TaxTaskEntity taskEntity, List<DynamicObject> unLockDataBasics) {
        return (List<DynamicObject>) SITMServiceUtils.invokeSITService(appId, "TaxDataBasicApiService",
                "updateAssignTaxDataBasicDys",
                new Object[]{taskEntity, unLockDataBasics});
    }

    /**
     * Empty hook, called in saveTaxAndRawData after ids are assigned and before any row is saved.
     */
    protected void extraDataDealBeforeSave(TaxCalContext taxCalContext, TaxTaskEntity taskEntity, Map<String, TaxCalUnit> dataMap) {
    }

    /**
     * A version is unlocked when no source data refers to it (srcrefnum empty or "0") and it is
     * not both changetype "0" and declarestatus "0". Example: srcrefnum "0", changetype "0" and
     * declarestatus "1" give unlocked, while srcrefnum "2" is locked whatever the other fields
     * hold.
     */
    protected boolean isFileVersionUnlock(DynamicObject taxDataBasic) {
        final String srcRefNum = taxDataBasic.getString("srcrefnum");
        boolean calUnLock = StringUtils.isEmpty(srcRefNum) || "0".equals(srcRefNum);

        final String changeType = taxDataBasic.getString("changetype");
        final String declareStatus = taxDataBasic.getString("declarestatus");
        boolean declareUnLock = StringUtils.isEmpty(changeType) || !"0".equals(changeType)
                || StringUtils.isEmpty(declareStatus) || !"0".equals(declareStatus);

        return calUnLock && declareUnLock;
    }

    /**
     * Converts pushed amounts using the task's exchange-rate entry for the given currency. Every
     * item keeps its pushed value as originalValue; amount items have that value rounded. Declared
     * (submit) amount items also get itemValue converted: divided by the rate at scale + 1 and
     * then rounded when quoteType is true, otherwise multiplied. Example: 100.00 at rate 8 and
     * scale 2 with division gives 12.500, then 12.50. Items unknown to the task keep only
     * originalValue.
     */
    protected void convertExchangeRate(Map<String, Object> value, TaxTaskEntity taskEntity, Long currency) {
        List<Map<String, Object>> items = (List<Map<String, Object>>) value.get("items");
        if (CollectionUtils.isEmpty(items)) {
            return;
        }
        Map<Long, TaxItemEntity> taxItemMap = taskEntity.getTaxItemMap();
        Map<Long, ExchangeRateInfo> exchangeRateInfoMap = taskEntity.getExchangeRateInfoMap();
        ExchangeRateInfo exchangeRateInfo = exchangeRateInfoMap.get(currency);
        // 折算率
        BigDecimal exchangeRate = exchangeRateInfo.getExchangeRate();
        // 报价类别
        Boolean quoteType = exchangeRateInfo.getQuoteType();

        for (Map<String, Object> item : items) {
            Long taxItemId = BaseDataConverter.convert(item.get("taxItemId"), Long.class);
            // 申报/计税
            String dataDirect = BaseDataConverter.toString(item.get("dataDirect"));

            item.put("originalValue", item.get("itemValue"));

            TaxItemEntity taxItemEntity = taxItemMap.get(taxItemId);
            if (taxItemEntity == null) {
                continue;
            }
            SitDataTypeEnum dataTypeEnum = SitDataTypeEnum.getEnumById(taxItemEntity.getDatatypeId());
            if (SitDataTypeEnum.AMOUNT ==  dataTypeEnum) {
                // 根据数据精度取舍
                String dataRound = DataRoundEnum.nameById(taxItemEntity.getDataRoundId());
                BigDecimal itemValue = BaseDataConverter.convert(item.get("itemValue"), BigDecimal.class);
                item.put("originalValue", BaseDataRoundHandler.handle(itemValue, dataRound, taxItemEntity.getDataPrecisionScale()));
                // 申报类项目按折算率换算金额
                if (CalTaxTypeEnum.SUBMIT.getCode().equals(dataDirect)) {
                    BigDecimal resultAmount;
                    if (quoteType) {
                        // 除法后，小数位数为原小数位数+1
                        resultAmount = itemValue.divide(exchangeRate, taxItemEntity.getDataPrecisionScale() + 1,
                                RoundingMode.HALF_UP);
                    } else {
                        resultAmount = itemValue.multiply(exchangeRate);
                    }
                    // 根据数据精度取舍
                    item.put("itemValue", BaseDataRoundHandler.handle(resultAmount, dataRound, taxItemEntity.getDataPrecisionScale()));
                }
            }
        }
    }

    /**
     * Fills a raw basic from the context (type, operate key, batch, pay date, country, source
     * task, currency) and from the task (year-month, task id). File, tax unit and org come from
     * the version when there is one, otherwise from the unit's own ids. The "#extra#" source entry
     * is stored as JSON in description; when it and the context's extra parameters are both
     * present as maps, the context's parameters are merged into it first.
     */
    protected DynamicObject packageTaxRawDataBasic(DynamicObject taxRawDataBasic, TaxCalUnit calUnit,
            TaxCalContext taxCalContext, final TaxTaskEntity taskEntity) {
        // 设置默认状态为有效数据
        taxRawDataBasic.set("status", "C"); // 正常
        taxRawDataBasic.set("rawtype", taxCalContext.getSrcType());
        taxRawDataBasic.set("operatekey", taxCalContext.getOperateKey());
        taxRawDataBasic.set("databatch", taxCalContext.dataBatchKey());
        taxRawDataBasic.set("paydate", taxCalContext.getPayDate());
        taxRawDataBasic.set("country", taxCalContext.getCountry());
        taxRawDataBasic.set("rawcaltask", taxCalContext.getRawTaskId());
        taxRawDataBasic.set("currency", taxCalContext.getCurrency().getId());

        final Object extra = calUnit.getSrcData("#extra#");
        if (extra != null) {
            if (extra instanceof Map && taxCalContext.getExtraParams() != null) {
                ((Map) extra).putAll(taxCalContext.getExtraParams());
            }
            taxRawDataBasic.set("description", SerializationUtils.toJsonString(extra));
        }

        taxRawDataBasic.set("yearmonth", taskEntity.yearMonth());
        taxRawDataBasic.set("taxtask", taskEntity.getId());

        TaxDataWrapper taxData = calUnit.getTaxData();
        if (taxData == null) {
            taxRawDataBasic.set("taxfile", calUnit.getTaxFileId());
            taxRawDataBasic.set("taxunit", calUnit.getTaxUnitId());
            taxRawDataBasic.set("org", calUnit.getTaxOrgId());
        } else {
            taxRawDataBasic.set("taxfile", taxData.getBasicProp("taxfile"));
            taxRawDataBasic.set("taxunit", taxData.getBasicProp("taxunit"));
            taxRawDataBasic.set("org", taxData.getBasicProp("org"));
        }

        return taxRawDataBasic;
    }

    /**
     * Marks a raw category active and ties it to the task. Returns false when extraValidateRawData
     * rejects the row, and the caller then skips the whole unit. File, unit and person references
     * come from the version when present; otherwise only the unit's file and tax-unit ids are set.
     */
    protected boolean packageTaxRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext,
            TaxTaskEntity taskEntity, Long taxCategoryId) {
        // 设置默认为有效数据
        taxRawData.set("status", "C");
        taxRawData.set("yearmonth", taskEntity.yearMonth());
        taxRawData.set("taxtask", taskEntity.getId());

        if (!extraValidateRawData(taxRawData, calUnit, taxCalContext, taskEntity, taxCategoryId)) {
            return false;
        }

        TaxDataWrapper taxData = calUnit.getTaxData();
        if (taxData == null) {
            taxRawData.set("taxfile", calUnit.getTaxFileId());
            taxRawData.set("taxunit", calUnit.getTaxUnitId());
        } else {
            taxRawData.set("taxfile", taxData.getBasicProp("taxfile"));
            taxRawData.set("taxunit", taxData.getBasicProp("taxunit.id"));
            taxRawData.set("employment", taxData.getBasicProp("employment"));
            taxRawData.set("taxperson", taxData.getBasicProp("taxperson"));
            taxRawData.set("percre", taxData.getBasicProp("percre"));
            taxRawData.set("pernontsprop", taxData.getBasicProp("pernontsprop"));
            taxRawData.set("empposorgrel", taxData.getBasicProp("empposorgrel"));
        }

        return true;
    }

    /**
     * Hook for subclasses. On a false result the caller records no failure itself and only skips
     * the unit, so a subclass that rejects a row needs to record its own failure.
     */
    protected boolean extraValidateRawData(DynamicObject taxRawData, TaxCalUnit calUnit, TaxCalContext taxCalContext,
            TaxTaskEntity taskEntity, Long taxCategoryId) {
        return true;
    }

    /**
     * Writes one pushed value into an entry row, rounding decimal items to the item's scale. A
     * tax-result item with an empty originalValue returns before calvalue, itemvalue and
     * originalvalue are written, so those keep whatever the row already held.
     */
    private void packageTaxRawDataEntry(DynamicObject itemObj, DynamicObject category,
            Map<String, Object> value, TaxItemEntity taxItem) {

        itemObj.set("entryyearmonth", category.get("yearmonth"));

        Object itemValue = value.get("itemValue");
        if (SitDataTypeEnum.isDecimal(taxItem.getDatatypeId())) {
            String dataRound = DataRoundEnum.nameById(taxItem.getDataRoundId());
            int scale = taxItem.getDataPrecisionScale();
            itemValue = BaseDataRoundHandler.handle(
                    BaseDataConverter.convert(itemValue, BigDecimal.class), dataRound, scale);
        }
        String dataDirect = BaseDataConverter.toString(value.get("dataDirect"));
        itemObj.set("datadirect", dataDirect);
        final Object originalValue = value.get("originalValue");
        if (CalTaxTypeEnum.fromTaxByCode(dataDirect) && ObjectUtils.isEmpty(originalValue)) {
            // 算税结果类项目且源值为空时不设置
            return;
        }
        itemObj.set("calvalue", itemValue);
        itemObj.set("itemvalue", itemValue);
        itemObj.set("originalvalue", originalValue);
    }

    /**
     * Reverts a failed local calculation. Unlocked raw categories go back to new status, are
     * terminated and get rollback operation records; if none was locked, the raw basic is also
     * terminated with calstatus "0". Unlocked tax-data categories only go back to new status, and
     * if none was locked the tax-data basic's calstatus returns to "0". Locked rows are left
     * untouched.
     */
    protected void markSrcStatusWhenFail(DynamicObject basicData, DynamicObject rawBasicData,
            Map<Long, DynamicObject> srcCat, Map<Long, DynamicObject> dataCat) {

        boolean abandon = true;
        // 回写源数据详细表数据
        for (Entry<Long, DynamicObject> entry : srcCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                // 有锁定的，则保留
                abandon = false;
                continue;
            }

            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode()); // 业务状态重置为新建
            data.set("status", "E");
            data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId()); // （本地）当前是否已归集
            data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId()); // （本地）当前是否已反馈申报结果

            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId()); // （本地）当前是否已导出个税数据
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId()); // （本地）当前是否已锁定
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId()); // （本地）当前是否已导入申报结果
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
        }
        if (abandon) {
            rawBasicData.set("calstatus", "0"); // 将 当期是否已计算过 设置为 否
            rawBasicData.set("status", "E");
        }
        abandon = true;

        // 回写个税数据
        for (Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if (YesOrNoEnum.isYes(data.getString("lockoprecord.result"))) {
                // 有锁定的，则保留
                abandon = false;
                continue;
            }
            data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode()); // 业务状态重置为新建
        }
        if (abandon) {
            basicData.set("calstatus", "0"); // 将 当期是否已计算过 设置为 否
        }
    }

    /**
     * Sets business status and operation records on each active category after a successful run.
     * On cancel, tax-data rows take their status from the raw rows still in effect. Raw rows are
     * set to to-delete when an external task already referred them or marked them to-delete;
     * otherwise they are deleted and terminated. On calculation, local rows become referred and
     * external ones new. Export, lock, import, report, end and confirm records are reset in every
     * case.
     */
    private void initSuccessStatus(TaxCalContext taxCalContext, TaxDataWrapper dataWrapper,
            Map<Long, DynamicObject> dataCat, TaxTaskEntity taskEntity, boolean isRawData) {
        boolean needAbandonSrc = taxCalContext.isCancelOp();
        for (Entry<Long, DynamicObject> entry : dataCat.entrySet()) {
            DynamicObject data = entry.getValue();
            if ("E".equals(data.getString("status"))) {// 整条数据已终止的，直接跳过
                continue;
            }
            if (taxCalContext.isCancelOp()) {// 回滚时
                if (!isRawData) {
                    // The owning unit is found by the row's tax-file id, and its effective raw
                    // rows for this category are passed to the rollback status rule.
                    TaxCalUnit calUnit = taxCalContext.calUnitOfIFiled(data.getLong("taxfile.boid"));
                    List<DynamicObject> rawDataList = calUnit.getEffectRawData(entry.getKey());
                    TaxDataBizStatusEnum.rollbackStatusFromRawData(data, rawDataList);
                    continue;
                }
                // 外部计算且已归集或待删除的源数据，设置为待删除
                if (!taskEntity.isLocalCal()
                        && (YesOrNoEnum.isYes(data.getString("refoprecord.result"))
                        || TaxDataBizStatusEnum.TO_DEL.getCode()
                        .equals(data.getString("bizstatus")))) {
                    needAbandonSrc = false;
                    data.set("bizstatus",
                            TaxDataBizStatusEnum.TO_DEL.getCode()); // 业务状态为待删除状态
                    data.set("refoprecord",
                            TaxDataOpEnum.REFER_ROLLBACK.getId()); // （本地）当前是否已归集
                    data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId()); // （本地）当前是否已反馈申报结果
                } else {
                    data.set("bizstatus",
                            TaxDataBizStatusEnum.DO_DEL.getCode()); // 业务状态为已删除
                    data.set("status", "E");
                    data.set("refoprecord",
                            taxCalContext.getFixParam("referOpId")); // （本地）当前归集记录
                    data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId")); // （本地）当前反馈记录
                }
            } else {
                needAbandonSrc = false;
                if (taskEntity.isLocalCal()) {
                    // 本地计算成功后标记为已归集
                    data.set("bizstatus", TaxDataBizStatusEnum.REFER.getCode()); // 业务状态为已归集
                    data.set("refoprecord", taxCalContext.getFixParam("referOpId")); // （本地）当前是否已归集
                    data.set("feedbackoprecord", taxCalContext.getFixParam("feedbackOpId")); // （本地）当前是否已反馈申报结果
                } else {// 外部计算
                    data.set("bizstatus", TaxDataBizStatusEnum.NEW.getCode()); // 业务状态为新建
                    data.set("refoprecord", TaxDataOpEnum.REFER_ROLLBACK.getId()); // （本地）当前是否已归集
                    data.set("feedbackoprecord", TaxDataOpEnum.FEEDBACK_ROLLBACK.getId()); // （本地）当前是否已反馈申报结果
                }
            }

            data.set("exportoprecord", TaxDataOpEnum.EXPORT_ROLLBACK.getId()); // （本地）当前是否已导出个税数据
            data.set("lockoprecord", TaxDataOpEnum.LOCK_ROLLBACK.getId()); // （本地）当前是否已锁定
            data.set("importoprecord", TaxDataOpEnum.IMPORT_ROLLBACK.getId()); // （本地）当前是否已导入申报结果
            data.set("reportoprecord", TaxDataOpEnum.REPORT_ROLLBACK.getId());
            data.set("endoprecord", TaxDataOpEnum.END_ROLLBACK.getId());
            data.set("confirmoprecord", TaxDataOpEnum.CONFIRM_ROLLBACK.getId()); // （本地）当前是否已确认
        }
        // needAbandonSrc stays true only on cancel when no row was kept, so the raw basic is
        // terminated once every row has been seen.
        if (isRawData && needAbandonSrc) {// 源数据无保留的明细时，终止源数据基础数据
            dataWrapper.setBasicProp("status", "E");
        }
    }
}
