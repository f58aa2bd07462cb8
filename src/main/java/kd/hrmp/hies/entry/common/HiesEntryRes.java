/*
 * Maps each resource key to an enum constant whose stored resId is the constant's own name, and
 * adds a COMPONENT_ID string. Callers pick a constant and read resId() to get the key. The enum
 * does no lookup itself and holds no mutable state. Constants are grouped by name prefix, and
 * within a group the numeric suffixes are not always contiguous.
 */
package kd.hrmp.hies.entry.common;

/**
 *
 * @Description 国际化项读取enum
 *
 */
public enum HiesEntryRes {

    /**
     * Each constant passes a literal identical to its own name, so name(), toString() and resId()
     * all yield the same string here; renaming a constant without changing its literal, or the
     * reverse, would split the two.
     */
    EntryExcelCfgTplGenerator_0("EntryExcelCfgTplGenerator_0"),
    EntryExcelCfgTplGenerator_1("EntryExcelCfgTplGenerator_1"),
    EntryExcelCfgTplGenerator_2("EntryExcelCfgTplGenerator_2"),
    EntryExcelCfgTplGenerator_3("EntryExcelCfgTplGenerator_3"),
    EntryExcelCfgTplGenerator_4("EntryExcelCfgTplGenerator_4"),
    EntryExcelCfgTplGenerator_5("EntryExcelCfgTplGenerator_5"),
    EntryExcelCfgTplGenerator_6("EntryExcelCfgTplGenerator_6"),
    EntryExcelCfgTplGenerator_7("EntryExcelCfgTplGenerator_7"),
    EntryExcelCfgTplGenerator_8("EntryExcelCfgTplGenerator_8"),
    EntryExcelCfgTplGenerator_9("EntryExcelCfgTplGenerator_9"),
    EntryExcelCfgTplGenerator_10("EntryExcelCfgTplGenerator_10"),
    EntryExcelCfgTplGenerator_11("EntryExcelCfgTplGenerator_11"),
    EntryExcelCfgTplGenerator_12("EntryExcelCfgTplGenerator_12"),
    EntryExcelCfgTplGenerator_13("EntryExcelCfgTplGenerator_13"),
    EntryExcelCfgTplGenerator_14("EntryExcelCfgTplGenerator_14"),
    EntryExcelCfgTplGenerator_15("EntryExcelCfgTplGenerator_15"),
    EntryExcelCfgTplGenerator_16("EntryExcelCfgTplGenerator_16"),
    EntryExcelCfgTplGenerator_17("EntryExcelCfgTplGenerator_17"),
    EntryExcelCfgTplGenerator_18("EntryExcelCfgTplGenerator_18"),
    EntryExcelCfgTplGenerator_19("EntryExcelCfgTplGenerator_19"),
    EntryExcelCfgTplGenerator_20("EntryExcelCfgTplGenerator_20"),
    EntryExcelCfgTplGenerator_21("EntryExcelCfgTplGenerator_21"),
    EntryExcelCfgTplGenerator_22("EntryExcelCfgTplGenerator_22"),
    EntryExcelCfgTplGenerator_23("EntryExcelCfgTplGenerator_23"),
    /**
     * values() and ordinal() follow declaration order, so inserting a constant in the middle of
     * this list shifts the ordinal of every constant after it.
     */
    EntryExcelCurrentTplGenerator_0("EntryExcelCurrentTplGenerator_0"),
    EntryExcelCurrentTplGenerator_1("EntryExcelCurrentTplGenerator_1"),
    EntryExcelCurrentTplGenerator_2("EntryExcelCurrentTplGenerator_2"),
    EntryExcelCurrentTplGenerator_3("EntryExcelCurrentTplGenerator_3"),
    EntryExcelCurrentTplGenerator_4("EntryExcelCurrentTplGenerator_4"),
    EntryExcelCurrentTplGenerator_5("EntryExcelCurrentTplGenerator_5"),
    /**
     * The enum stores only the key string; whether a matching text exists is decided wherever the
     * key is resolved, not here.
     */
    EntryExcelGenerateHelper_0("EntryExcelGenerateHelper_0"),
    EntryExcelGenerateHelper_1("EntryExcelGenerateHelper_1"),
    /**
     * A group can hold a single constant; ExcelWriter_0 is the only key with this prefix.
     */
    ExcelWriter_0("ExcelWriter_0"),
    /**
     * ExportEntryDataHelper keys run contiguously from 0 to 6, seven constants in all.
     */
    ExportEntryDataHelper_0("ExportEntryDataHelper_0"),
    ExportEntryDataHelper_1("ExportEntryDataHelper_1"),
    ExportEntryDataHelper_2("ExportEntryDataHelper_2"),
    ExportEntryDataHelper_3("ExportEntryDataHelper_3"),
    ExportEntryDataHelper_4("ExportEntryDataHelper_4"),
    ExportEntryDataHelper_5("ExportEntryDataHelper_5"),
    ExportEntryDataHelper_6("ExportEntryDataHelper_6"),
    /**
     * Six keys, suffixes 0 through 5.
     */
    EntityTreeServiceHelper_0("EntityTreeServiceHelper_0"),
    EntityTreeServiceHelper_1("EntityTreeServiceHelper_1"),
    EntityTreeServiceHelper_2("EntityTreeServiceHelper_2"),
    EntityTreeServiceHelper_3("EntityTreeServiceHelper_3"),
    EntityTreeServiceHelper_4("EntityTreeServiceHelper_4"),
    EntityTreeServiceHelper_5("EntityTreeServiceHelper_5"),
    /**
     * Eleven keys, suffixes 0 through 10; enum compareTo uses declaration position, so
     * TemplateEntityFieldUtil_10 sorts after _9 even though its string would sort before _2.
     */
    TemplateEntityFieldUtil_0("TemplateEntityFieldUtil_0"),
    TemplateEntityFieldUtil_1("TemplateEntityFieldUtil_1"),
    TemplateEntityFieldUtil_2("TemplateEntityFieldUtil_2"),
    TemplateEntityFieldUtil_3("TemplateEntityFieldUtil_3"),
    TemplateEntityFieldUtil_4("TemplateEntityFieldUtil_4"),
    TemplateEntityFieldUtil_5("TemplateEntityFieldUtil_5"),
    TemplateEntityFieldUtil_6("TemplateEntityFieldUtil_6"),
    TemplateEntityFieldUtil_7("TemplateEntityFieldUtil_7"),
    TemplateEntityFieldUtil_8("TemplateEntityFieldUtil_8"),
    TemplateEntityFieldUtil_9("TemplateEntityFieldUtil_9"),
    TemplateEntityFieldUtil_10("TemplateEntityFieldUtil_10"),
    TemplateFormCommonUtil_0("TemplateFormCommonUtil_0"),
    TemplateFormCommonUtil_1("TemplateFormCommonUtil_1"),
    /**
     * Only suffix 1 is declared for this prefix; HiesEntryRes.valueOf("EntryImportStarter_0")
     * would throw IllegalArgumentException because valueOf matches declared names exactly.
     */
    EntryImportStarter_1("EntryImportStarter_1"),
    /**
     * Suffixes 0 and 6 only; values 1 through 5 have no constant.
     */
    ExcelImportFailedSheetHandler_0("ExcelImportFailedSheetHandler_0"),
    ExcelImportFailedSheetHandler_6("ExcelImportFailedSheetHandler_6"),
    EntryTemplateUtils_0("EntryTemplateUtils_0"),
    /**
     * Suffixes 1 and 4 are absent from this group, which jumps from 0 to 2 and from 3 to 5, then
     * continues to 13.
     */
    EntityTreeListPlugin_0("EntityTreeListPlugin_0"),
    EntityTreeListPlugin_2("EntityTreeListPlugin_2"),
    EntityTreeListPlugin_3("EntityTreeListPlugin_3"),
    EntityTreeListPlugin_5("EntityTreeListPlugin_5"),
    EntityTreeListPlugin_6("EntityTreeListPlugin_6"),
    EntityTreeListPlugin_7("EntityTreeListPlugin_7"),
    EntityTreeListPlugin_8("EntityTreeListPlugin_8"),
    EntityTreeListPlugin_9("EntityTreeListPlugin_9"),
    EntityTreeListPlugin_10("EntityTreeListPlugin_10"),
    EntityTreeListPlugin_11("EntityTreeListPlugin_11"),
    EntityTreeListPlugin_12("EntityTreeListPlugin_12"),
    EntityTreeListPlugin_13("EntityTreeListPlugin_13"),
    EntryTplExptSelectPlugin_1("EntryTplExptSelectPlugin_1"),
    EntryTplSelectPlugin_0("EntryTplSelectPlugin_0"),
    EntryTplSelectPlugin_1("EntryTplSelectPlugin_1"),
    /**
     * Suffixes 1 through 6; there is no HREntryExportPlugin_0.
     */
    HREntryExportPlugin_1("HREntryExportPlugin_1"),
    HREntryExportPlugin_2("HREntryExportPlugin_2"),
    HREntryExportPlugin_3("HREntryExportPlugin_3"),
    HREntryExportPlugin_4("HREntryExportPlugin_4"),
    HREntryExportPlugin_5("HREntryExportPlugin_5"),
    HREntryExportPlugin_6("HREntryExportPlugin_6"),
    /**
     * Eight keys, suffixes 0 through 7 without gaps.
     */
    HREntryImportStartPlugin_0("HREntryImportStartPlugin_0"),
    HREntryImportStartPlugin_1("HREntryImportStartPlugin_1"),
    HREntryImportStartPlugin_2("HREntryImportStartPlugin_2"),
    HREntryImportStartPlugin_3("HREntryImportStartPlugin_3"),
    HREntryImportStartPlugin_4("HREntryImportStartPlugin_4"),
    HREntryImportStartPlugin_5("HREntryImportStartPlugin_5"),
    HREntryImportStartPlugin_6("HREntryImportStartPlugin_6"),
    HREntryImportStartPlugin_7("HREntryImportStartPlugin_7"),
    /**
     * Suffixes 0, 1 and 8 through 10 only.
     */
    TemplateAddSubEntityPlugin_0("TemplateAddSubEntityPlugin_0"),
    TemplateAddSubEntityPlugin_1("TemplateAddSubEntityPlugin_1"),
    TemplateAddSubEntityPlugin_8("TemplateAddSubEntityPlugin_8"),
    TemplateAddSubEntityPlugin_9("TemplateAddSubEntityPlugin_9"),
    TemplateAddSubEntityPlugin_10("TemplateAddSubEntityPlugin_10"),
    /**
     * The largest group, with 35 sparse suffixes from 0 up to 92; only the listed suffixes exist
     * as constants, so a key such as TemplateConfPlugin_1 cannot be obtained from this enum.
     */
    TemplateConfPlugin_0("TemplateConfPlugin_0"),
    TemplateConfPlugin_2("TemplateConfPlugin_2"),
    TemplateConfPlugin_4("TemplateConfPlugin_4"),
    TemplateConfPlugin_5("TemplateConfPlugin_5"),
    TemplateConfPlugin_6("TemplateConfPlugin_6"),
    TemplateConfPlugin_12("TemplateConfPlugin_12"),
    TemplateConfPlugin_15("TemplateConfPlugin_15"),
    TemplateConfPlugin_21("TemplateConfPlugin_21"),
    TemplateConfPlugin_22("TemplateConfPlugin_22"),
    TemplateConfPlugin_23("TemplateConfPlugin_23"),
    TemplateConfPlugin_24("TemplateConfPlugin_24"),
    TemplateConfPlugin_25("TemplateConfPlugin_25"),
    TemplateConfPlugin_26("TemplateConfPlugin_26"),
    TemplateConfPlugin_27("TemplateConfPlugin_27"),
    TemplateConfPlugin_28("TemplateConfPlugin_28"),
    TemplateConfPlugin_32("TemplateConfPlugin_32"),
    TemplateConfPlugin_35("TemplateConfPlugin_35"),
    TemplateConfPlugin_45("TemplateConfPlugin_45"),
    TemplateConfPlugin_46("TemplateConfPlugin_46"),
    TemplateConfPlugin_47("TemplateConfPlugin_47"),
    TemplateConfPlugin_48("TemplateConfPlugin_48"),
    TemplateConfPlugin_49("TemplateConfPlugin_49"),
    TemplateConfPlugin_50("TemplateConfPlugin_50"),
    TemplateConfPlugin_62("TemplateConfPlugin_62"),
    TemplateConfPlugin_63("TemplateConfPlugin_63"),
    TemplateConfPlugin_65("TemplateConfPlugin_65"),
    TemplateConfPlugin_66("TemplateConfPlugin_66"),
    TemplateConfPlugin_67("TemplateConfPlugin_67"),
    TemplateConfPlugin_68("TemplateConfPlugin_68"),
    TemplateConfPlugin_69("TemplateConfPlugin_69"),
    TemplateConfPlugin_70("TemplateConfPlugin_70"),
    TemplateConfPlugin_71("TemplateConfPlugin_71"),
    TemplateConfPlugin_90("TemplateConfPlugin_90"),
    TemplateConfPlugin_91("TemplateConfPlugin_91"),
    TemplateConfPlugin_92("TemplateConfPlugin_92"),
    /**
     * Seven keys, suffixes 0 through 6.
     */
    TemplateCusFieldConfPlugin_0("TemplateCusFieldConfPlugin_0"),
    TemplateCusFieldConfPlugin_1("TemplateCusFieldConfPlugin_1"),
    TemplateCusFieldConfPlugin_2("TemplateCusFieldConfPlugin_2"),
    TemplateCusFieldConfPlugin_3("TemplateCusFieldConfPlugin_3"),
    TemplateCusFieldConfPlugin_4("TemplateCusFieldConfPlugin_4"),
    TemplateCusFieldConfPlugin_5("TemplateCusFieldConfPlugin_5"),
    TemplateCusFieldConfPlugin_6("TemplateCusFieldConfPlugin_6"),
    /**
     * Three keys, suffixes 0 through 2.
     */
    TemplateFieldConfPlugin_0("TemplateFieldConfPlugin_0"),
    TemplateFieldConfPlugin_1("TemplateFieldConfPlugin_1"),
    TemplateFieldConfPlugin_2("TemplateFieldConfPlugin_2"),
    /**
     * Nine keys, suffixes 0 through 8.
     */
    TemplateFieldDefValConfPlugin_0("TemplateFieldDefValConfPlugin_0"),
    TemplateFieldDefValConfPlugin_1("TemplateFieldDefValConfPlugin_1"),
    TemplateFieldDefValConfPlugin_2("TemplateFieldDefValConfPlugin_2"),
    TemplateFieldDefValConfPlugin_3("TemplateFieldDefValConfPlugin_3"),
    TemplateFieldDefValConfPlugin_4("TemplateFieldDefValConfPlugin_4"),
    TemplateFieldDefValConfPlugin_5("TemplateFieldDefValConfPlugin_5"),
    TemplateFieldDefValConfPlugin_6("TemplateFieldDefValConfPlugin_6"),
    TemplateFieldDefValConfPlugin_7("TemplateFieldDefValConfPlugin_7"),
    TemplateFieldDefValConfPlugin_8("TemplateFieldDefValConfPlugin_8"),
    /**
     * Two keys, suffixes 0 and 1.
     */
    TemplatePopComboEditPlugin_0("TemplatePopComboEditPlugin_0"),
    TemplatePopComboEditPlugin_1("TemplatePopComboEditPlugin_1"),
    /**
     * Suffixes 0 through 8, then 11 and 12; 9 and 10 are absent.
     */
    TemplateTreeListEdit_0("TemplateTreeListEdit_0"),
    TemplateTreeListEdit_1("TemplateTreeListEdit_1"),
    TemplateTreeListEdit_2("TemplateTreeListEdit_2"),
    TemplateTreeListEdit_3("TemplateTreeListEdit_3"),
    TemplateTreeListEdit_4("TemplateTreeListEdit_4"),
    TemplateTreeListEdit_5("TemplateTreeListEdit_5"),
    TemplateTreeListEdit_6("TemplateTreeListEdit_6"),
    TemplateTreeListEdit_7("TemplateTreeListEdit_7"),
    TemplateTreeListEdit_8("TemplateTreeListEdit_8"),
    TemplateTreeListEdit_11("TemplateTreeListEdit_11"),
    TemplateTreeListEdit_12("TemplateTreeListEdit_12"),
    /**
     * Two keys for this prefix, then single keys for the last two prefixes.
     */
    EntryServiceImpl_0("EntryServiceImpl_0"),
    EntryServiceImpl_1("EntryServiceImpl_1"),
    EntryTemplateService_0("EntryTemplateService_0"),
    /**
     * The semicolon after the last constant ends the constant list; Java requires it before any
     * field, constructor or method in an enum body.
     */
    ServiceFactory_1("ServiceFactory_1");

    /**
     * Final and set once per constant in the constructor, so each key is fixed for the life of the
     * class.
     */
    private final String resId;
    /**
     * A compile-time constant, so code referencing HiesEntryRes.COMPONENT_ID gets the value
     * inlined and needs recompiling if it changes; it is not tied to any single constant.
     */
    public static final String COMPONENT_ID = "hrmp-hies-entry";
    /**
     * Runs once per constant while the enum class initializes, in declaration order; only the
     * declarations above can call it, each with a non-null literal.
     */
    private HiesEntryRes(String resId) {
        this.resId = resId;
    }

    /**
     * Returns the stored key unchanged, for example TemplateConfPlugin_90.resId() gives
     * "TemplateConfPlugin_90"; it never returns null because no constant passes null.
     */
    public String resId() {
        return this.resId;
    }
}
