/*
 * Holds the message texts used by the credit-management business validators and services as enum
 * constants. Each constant pairs a default Chinese text with a resource ID through the nested
 * LangBridge. Callers pick a constant and call loadKDString. The no-argument form returns the
 * bridge's text as is. The varargs form passes that text to String.format as a template and fills
 * its placeholders from the arguments. Every bridge is built with the same project key string, so
 * all constants share one key.
 */
package kd.tmc.creditm.business.resources;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * Constants are grouped by the validator or service named in their prefix, and each constant's
 * numeric suffix distinguishes messages within that group. The suffixes skip numbers (this group
 * has no _3, for example), so scan the whole enum for an unused name before adding an entry.
 */
public enum CreditmBusResourceEnum {

    /**
     * In every entry the second constructor argument repeats the constant's own name, so the enum
     * name doubles as the resource ID. If a constant is renamed, change its ID string as well to
     * keep the two equal.
     */
    CreditLimitReleaseAmtValidator_0(new LangBridge("已审核的授信额度单，才允许手工释放额度。", "CreditLimitReleaseAmtValidator_0")),
    CreditLimitReleaseAmtValidator_1(new LangBridge("已关闭的授信额度单，不允许手工释放额度。", "CreditLimitReleaseAmtValidator_1")),
    CreditLimitReleaseAmtValidator_2(new LangBridge("授信额度单未被使用。", "CreditLimitReleaseAmtValidator_2")),

    /**
     * These texts contain no placeholders, so the no-argument loadKDString is enough. If they are
     * passed to the varargs form, String.format ignores the surplus arguments and returns the text
     * unchanged.
     */
    UseCreditUnAuditValidator_0(new LangBridge("用信单据类型不为其他时，不允许反审核，请前往授信额度单释放额度。", "UseCreditUnAuditValidator_0")),
    UseCreditUnAuditValidator_1(new LangBridge("已存在该占用单的释放单，不能反审核。", "UseCreditUnAuditValidator_1")),

    /**
     * Texts with a single %s need exactly one argument through the varargs form. With no arguments
     * the no-argument overload is chosen and the %s stays literal in the result. Passing an empty
     * Object[] explicitly makes String.format throw MissingFormatArgumentException.
     */
    UseCreditSaveValidator_0(new LangBridge("用信单据类型为其他，业务编号[%s]不允许重复。", "UseCreditSaveValidator_0")),
    UseCreditSaveValidator_1(new LangBridge("已存在业务编号[%s]的用信登记占用单。", "UseCreditSaveValidator_1")),
    UseCreditSaveValidator_2(new LangBridge("开始日期不能大于到期日期。", "UseCreditSaveValidator_2")),
    UseCreditSaveValidator_3(new LangBridge("请填写到期日期。", "UseCreditSaveValidator_3")),
    UseCreditSaveValidator_4(new LangBridge("业务编号[%s]不满足占用授信条件，请检查。", "UseCreditSaveValidator_4")),
    UseCreditSaveValidator_5(new LangBridge("用信单据类型为其他，业务编号[%s]不允许重复。", "UseCreditSaveValidator_5")),
    UseCreditSaveValidator_6(new LangBridge("变动类型为占用、授信协议号不为空，业务金额不能为0。", "UseCreditSaveValidator_6")),
    UseCreditSaveValidator_7(new LangBridge("变动类型为占用、授信协议号不为空，占用金额不能为0。", "UseCreditSaveValidator_7")),
    UseCreditSaveValidator_8(new LangBridge("变动类型为占用、绑定占用单字段值重复，请修改。", "UseCreditSaveValidator_8")),
    UseCreditSaveValidator_9(new LangBridge("变动类型为占用、绑定占用单字段值[%s]已存在，请修改。", "UseCreditSaveValidator_9")),
    UseCreditSaveValidator_10(new LangBridge("已存在在途的未审核的释放的记录“%s”。", "UseCreditSaveValidator_10")),
    /**
     * This entry uses explicit positions %1$s and %2$s, so argument order matters. For example,
     * loadKDString("B01", "OrgA") puts B01 in the first slot and OrgA in the second. Swapping the
     * arguments swaps them in the message rather than failing.
     */
    UseCreditSaveValidator_11(new LangBridge("业务编号“%1$s”的授信机构“%2$s”不满足占用授信条件，请检查。", "UseCreditSaveValidator_11")),
    UseCreditSaveValidator_12(new LangBridge("授信机构类别为内部授信，不支持用信单据类型为[%s]，请重新选择。", "UseCreditSaveValidator_12")),
    UseCreditSaveValidator_13(new LangBridge("授信机构类别为机构授信，不支持用信单据类型为[%s]，请重新选择。", "UseCreditSaveValidator_13")),
    UseCreditSaveValidator_14(new LangBridge("授信机构类别为客商授信，不支持用信单据类型为[%s]，请重新选择。", "UseCreditSaveValidator_14")),

    /**
     * This template takes three positional arguments. For example, loadKDString("B01", new
     * BigDecimal("500.00"), new BigDecimal("800.00")) fills %1$s with B01, %2$s with 500.00 and
     * %3$s with 800.00. With %s, a BigDecimal is rendered by its toString, so scale is kept and no
     * grouping separators are added.
     */
    UseCreditSubmitValidator_6(new LangBridge("业务编号为[%1$s]的用信占用单剩余占用金额为[%2$s],小于释放金额[%3$s]。", "UseCreditSubmitValidator_6")),
    UseCreditSubmitValidator_7(new LangBridge("业务编号“%1$s”存在单据状态非已审核的用信登记“%2$s”，请检查。", "UseCreditSubmitValidator_7")),
    UseCreditSubmitValidator_8(new LangBridge("单据编号“%1$s”和“%2$s”用信登记重复，请检查。", "UseCreditSubmitValidator_8")),
    UseCreditSubmitValidator_9(new LangBridge("业务编号“%1$s”和单据编号“%2$s”用信登记重复，请检查。", "UseCreditSubmitValidator_9")),
    UseCreditSubmitValidator_10(new LangBridge("银团提款“%1$s”对应的借款合同“%2$s”的银团分录已关联授信，请检查。", "UseCreditSubmitValidator_10")),
    UseCreditSubmitValidator_11(new LangBridge("债务单据“%1$s”/授信机构“%2$s”的业务金额应该为“%3$s”，请检查。", "UseCreditSubmitValidator_11")),
    UseCreditSubmitValidator_12(new LangBridge("债务单据“%1$s”的提款“%2$s”已关联授信，请检查。", "UseCreditSubmitValidator_12")),

    /**
     * Some of these credit-limit texts are fixed sentences and others take one %s. Check the
     * template before choosing the overload, because a %s left unfilled shows up literally to the
     * user.
     */
    CreditLimitUnSubmitValidator_0(new LangBridge("操作失败, 该授信额度单已被使用。", "CreditLimitUnSubmitValidator_0")),
    CreditLimitUnAuditValidator_0(new LangBridge("存在关联的授信申请单，不允许反审核。", "CreditLimitUnAuditValidator_0")),
    CreditLimitUnAuditValidator_1(new LangBridge("操作失败, 该续授信授信额度使用情况中，单据编号为[%s]的业务单据已发生变更。", "CreditLimitUnAuditValidator_1")),
    CreditLimitSubmitValidator_24(new LangBridge("担保合同[%s]的债权人类型和授信机构类别不一致，请检查。", "CreditLimitSubmitValidator_24")),
    CreditLimitSubmitValidator_25(new LangBridge("担保合同[%s]的债权人和授信机构不一致，请检查。", "CreditLimitSubmitValidator_25")),
    CreditLimitSubmitValidator_26(new LangBridge("担保合同[%s]的债权人和授信机构的银行类别不一致，请检查。", "CreditLimitSubmitValidator_26")),

    /**
     * The three CredituseUpdateLimitValidate texts have no placeholders.
     * CredituseUpdateLimitService_0 needs one argument, and whatever object is passed is converted
     * to text with String.valueOf semantics, so null prints as null.
     */
    CredituseUpdateLimitValidate_0(new LangBridge("该操作会执行授信额度单的可用额度更新，确认业务单据关联的授信是否正确", "CredituseUpdateLimitValidate_0")),
    CredituseUpdateLimitValidate_1(new LangBridge("已用额度+预占额度不能小于等于0", "CredituseUpdateLimitValidate_1")),
    CredituseUpdateLimitValidate_2(new LangBridge("已用额度和预占额度不能同时有值", "CredituseUpdateLimitValidate_2")),
    CredituseUpdateLimitService_0(new LangBridge("授信额度单更新失败：%s", "CredituseUpdateLimitService_0")),

    /**
     * Row-number messages such as this take the row as an argument. An Integer 3 formats through
     * %s as 3, so any numbering offset has to be applied by the caller before passing the value.
     */
    CreditmApplySubmitValidator_24(new LangBridge("请选择组织共享第%s行的资金组织。", "CreditmApplySubmitValidator_24")),
    CreditLimitUnCloseValidator_0(new LangBridge("授信额度单关联的保证金已被其它授信单据关联，不允许反关闭授信。", "CreditLimitUnCloseValidator_0")),
    CreditLimitUnAuditValidator_2(new LangBridge("授信额度单已被债务单据[%s]关联，请检查。", "CreditLimitUnAuditValidator_2")),
    CreditLimitUnAuditValidator_3(new LangBridge("集团授信框架已被下级授信框架“%s”关联，请检查。", "CreditLimitUnAuditValidator_3")),
    CreditLimitUnAuditValidator_4(new LangBridge("集团授信框架已被授信额度单“%s”关联，请检查。", "CreditLimitUnAuditValidator_4")),
    CreditLimitUnAuditValidator_5(new LangBridge("授信额度单已存在在途的授信申请单“%s”，请检查。", "CreditLimitUnAuditValidator_5")),

    /**
     * None of the auto-release texts take arguments, so each resolves to a fixed sentence.
     */
    UseCreditAutoReleaseValidator_0(new LangBridge("变动类型非占用，不能释放授信。", "UseCreditAutoReleaseValidator_0")),
    UseCreditAutoReleaseValidator_1(new LangBridge("授信性质非循环，不能释放授信。", "UseCreditAutoReleaseValidator_1")),
    UseCreditAutoReleaseValidator_2(new LangBridge("用信单据类型非其它，不能释放授信。", "UseCreditAutoReleaseValidator_2")),
    UseCreditAutoReleaseValidator_3(new LangBridge("单据非已审核，不能释放授信。", "UseCreditAutoReleaseValidator_3")),
    UseCreditAutoReleaseValidator_4(new LangBridge("只能选择占用金额大于已释放金额的记录。", "UseCreditAutoReleaseValidator_4")),
    UseCreditAutoReleaseValidator_6(new LangBridge("已释放金额应大于或等于占用金额。", "UseCreditAutoReleaseValidator_6")),
    UseCreditAutoReleaseValidator_7(new LangBridge("授信额度单到期日期必须早于或等于今天。", "UseCreditAutoReleaseValidator_7")),

    CreditLimitMergeValidator_1(new LangBridge("只有已审核且未关闭的额度单才能续授信。", "CreditLimitMergeValidator_1")),

    /**
     * This text has no placeholder and is meant for the no-argument loadKDString.
     */
    CreditLimitSubmitValidator_1(new LangBridge("开启混合共享强控，混合共享分录不能为空，请修改。", "CreditLimitSubmitValidator_1")),

    /**
     * The template holds one %s, which is filled by the varargs loadKDString.
     */
    UseCreditAuditLimitValidator_0(new LangBridge("授信额度单[%s]的", "UseCreditAuditLimitValidator_0")),
    /**
     * The three positional slots take, in order, the business document, the credit limit and its
     * available amount. The caller must supply all three, or String.format throws
     * MissingFormatArgumentException when it reaches the first missing position.
     */
    CreditLimitService_13(new LangBridge("业务单据[%1$s]占用失败，授信额度[%2$s]可用额度[%3$s]不足，请重新选择授信额度单。", "CreditLimitService_13")),

    CreditLimitFrameworkValidator_0(new LangBridge("授信框架的额度单，应是集团授信。", "CreditLimitFrameworkValidator_0")),

    /**
     * The apply-save texts are fixed sentences with no arguments.
     */
    CreditmApplySaveValidator_0(new LangBridge("【申请类型】为“新增申请”，无需关联额度单。", "CreditmApplySaveValidator_0")),
    CreditmApplySaveValidator_1(new LangBridge("【申请类型】为非“新增申请”，请关联额度单。", "CreditmApplySaveValidator_1")),
    CreditmApplySaveValidator_2(new LangBridge("非集团授信，组织共享方式应为指定共享。", "CreditmApplySaveValidator_2")),
    CreditmApplySaveValidator_3(new LangBridge("类别共享分录，分配额度、限定额度不能同时存在。", "CreditmApplySaveValidator_3")),
    CreditmApplySaveValidator_4(new LangBridge("组织共享分录，分配额度、限定额度不能同时存在。", "CreditmApplySaveValidator_4")),

    /**
     * Several apply-submit entries mix row numbers with other values through positional
     * placeholders. Examples are _1, _2, _7, _9, _10, _17, _23, _27, _30 and _33, and each needs
     * every position it references. _25 and _28 end in a question rather than an error sentence.
     */
    CreditmApplySubmitValidator_0(new LangBridge("请录入组织共享分录中的%s。", "CreditmApplySubmitValidator_0")),
    CreditmApplySubmitValidator_1(new LangBridge("组织[%1$s]调整后的%2$s不能大于授信额度单的总额度[%3$s]。", "CreditmApplySubmitValidator_1")),
    CreditmApplySubmitValidator_2(new LangBridge("组织[%1$s]调整后的%2$s不能大于组织的分配总额度[%3$s]。", "CreditmApplySubmitValidator_2")),
    CreditmApplySubmitValidator_4(new LangBridge("续期后到期日期必须大于授信额度的授信结束日期[%s]。", "CreditmApplySubmitValidator_4")),
    CreditmApplySubmitValidator_5(new LangBridge("授信结束日期必须大于授信开始日期。", "CreditmApplySubmitValidator_5")),
    CreditmApplySubmitValidator_6(new LangBridge("请选择授信额度单。", "CreditmApplySubmitValidator_6")),
    CreditmApplySubmitValidator_7(new LangBridge("组织共享第%1$s行限定额度不能大于总分配额度[%2$s]，请修改。", "CreditmApplySubmitValidator_7")),
    CreditmApplySubmitValidator_8(new LangBridge("第%s行资金组织重复，请修改。", "CreditmApplySubmitValidator_8")),
    CreditmApplySubmitValidator_9(new LangBridge("类别共享第%1$s行分配额度不能大于授信总额度[%2$s]。", "CreditmApplySubmitValidator_9")),
    CreditmApplySubmitValidator_10(new LangBridge("类别共享第%1$s行单项限额不能大于总分配额度[%2$s]，请修改。", "CreditmApplySubmitValidator_10")),
    CreditmApplySubmitValidator_11(new LangBridge("授信额度单[%s]非已审核状态，不允许进行申请", "CreditmApplySubmitValidator_11")),
    CreditmApplySubmitValidator_12(new LangBridge("授信额度单[%s]已关闭，不允许进行申请。", "CreditmApplySubmitValidator_12")),
    CreditmApplySubmitValidator_13(new LangBridge("申请总额必须大于0。", "CreditmApplySubmitValidator_13")),
    CreditmApplySubmitValidator_14(new LangBridge("组织共享分录不能为空。", "CreditmApplySubmitValidator_14")),
    CreditmApplySubmitValidator_15(new LangBridge("组织共享第%s行调整后的额度不能等于调整前额度，请修改。", "CreditmApplySubmitValidator_15")),
    CreditmApplySubmitValidator_16(new LangBridge("请选择类别共享第%s行的授信类别。", "CreditmApplySubmitValidator_16")),
    CreditmApplySubmitValidator_17(new LangBridge("组织共享分录中的分配额度[%1$s]不能大于授信额度单[%2$s]的总授信额度[%3$s]，请修改。", "CreditmApplySubmitValidator_17")),
    CreditmApplySubmitValidator_18(new LangBridge("组织共享中的分配额度必须大于0。", "CreditmApplySubmitValidator_18")),
    CreditmApplySubmitValidator_19(new LangBridge("组织共享第%s行分配额度不能为空。", "CreditmApplySubmitValidator_19")),
    CreditmApplySubmitValidator_20(new LangBridge("组织共享第%s行限定额度不能为空。", "CreditmApplySubmitValidator_20")),
    CreditmApplySubmitValidator_21(new LangBridge("类别共享第%s行分配额度不能为空。", "CreditmApplySubmitValidator_21")),
    CreditmApplySubmitValidator_22(new LangBridge("类别共享第%s行限定额度不能为空。", "CreditmApplySubmitValidator_22")),
    CreditmApplySubmitValidator_23(new LangBridge("组织共享第%1$s行分配额度不能大于授信总额度[%2$s]。", "CreditmApplySubmitValidator_23")),
    CreditmApplySubmitValidator_25(new LangBridge("已经有相同授信主体、授信机构、币种、期限的额度单“%s”，是否新增？", "CreditmApplySubmitValidator_25")),
    CreditmApplySubmitValidator_26(new LangBridge("组织共享分录为空，请检查。", "CreditmApplySubmitValidator_26")),
    CreditmApplySubmitValidator_27(new LangBridge("授信额度单“%1$s”中已存在资金组织“%2$s”，请修改。", "CreditmApplySubmitValidator_27")),
    CreditmApplySubmitValidator_28(new LangBridge("已经有相同授信主体、授信机构、币种、期限的集团授信框架“%s”，是否新增？", "CreditmApplySubmitValidator_28")),
    CreditmApplySubmitValidator_29(new LangBridge("授信额度单不满足已审核且未关闭状态，请检查。", "CreditmApplySubmitValidator_29")),
    CreditmApplySubmitValidator_30(new LangBridge("授信额度单“%1$s”已关联在途的授信申请单“%2$s”，请检查。", "CreditmApplySubmitValidator_30")),
    CreditmApplySubmitValidator_31(new LangBridge("总授信额度应大于0，请检查。", "CreditmApplySubmitValidator_31")),
    CreditmApplySubmitValidator_32(new LangBridge("混合共享第%s行分配额度应小于或等于总授信额度，请检查。", "CreditmApplySubmitValidator_32")),
    CreditmApplySubmitValidator_33(new LangBridge("授信额度单“%1$s”已关联上级框架，加入组织应是授信主体“%2$s”或其下级组织，请检查。", "CreditmApplySubmitValidator_33")),
    CreditmApplySubmitValidator_34(new LangBridge("无担保及其他担保方式不能同时存在。", "CreditmApplySubmitValidator_34")),

    /**
     * These save-validator texts mostly take a single %s row number. _0 and _11 have no
     * placeholder.
     */
    CreditLimitSaveValidator_0(new LangBridge("总授信额度不能小于预占额度+占用额度，请修改。", "CreditLimitSaveValidator_0")),
    CreditLimitSaveValidator_1(new LangBridge("组织共享第%s行，可用额度不能小于0，请修改。", "CreditLimitSaveValidator_1")),
    CreditLimitSaveValidator_2(new LangBridge("类别共享第%s行，可用额度不能小于0，请修改。", "CreditLimitSaveValidator_2")),
    CreditLimitSaveValidator_3(new LangBridge("混合共享第%s行，可用额度不能小于0，请修改。", "CreditLimitSaveValidator_3")),
    CreditLimitSaveValidator_11(new LangBridge("可用额度不能小于0，请修改。", "CreditLimitSaveValidator_11")),

    /**
     * _5 and _6 use two positional placeholders, while the other unaudit texts are fixed.
     */
    CreditmApplyUnAuditValidator_0(new LangBridge("申请类型为新增申请，才能反审核。", "CreditmApplyUnAuditValidator_0")),
    CreditmApplyUnAuditValidator_1(new LangBridge("授信申请单已生成授信额度单，不能反审核。", "CreditmApplyUnAuditValidator_1")),
    CreditmApplyUnAuditValidator_2(new LangBridge("授信申请单已生成集团授信框架单，不能反审核。", "CreditmApplyUnAuditValidator_2")),
    CreditmApplyUnAuditValidator_3(new LangBridge("此变更不是授信额度单最后一次变更，不允许反审核。", "CreditmApplyUnAuditValidator_3")),
    CreditmApplyUnAuditValidator_4(new LangBridge("历史版本数据不存在，不允许反审核。", "CreditmApplyUnAuditValidator_4")),
    CreditmApplyUnAuditValidator_5(new LangBridge("授信额度单“%1$s”存在在途的授信申请单“%2$s”，请先处理申请单。", "CreditmApplyUnAuditValidator_5")),
    CreditmApplyUnAuditValidator_6(new LangBridge("授信额度单“%1$s”已发生新的债务单据“%2$s”占用，不支持反审核。", "CreditmApplyUnAuditValidator_6")),
    CreditmApplyUnAuditValidator_7(new LangBridge("授信额度单已关闭，不支持反审核。", "CreditmApplyUnAuditValidator_7")),
    CreditmApplyUnAuditValidator_8(new LangBridge("授信额度单非已审核状态，不支持反审核。", "CreditmApplyUnAuditValidator_8")),

    /**
     * Only the format template is parsed for specifiers; argument values are inserted as literal
     * text. So an argument containing a percent sign, such as a message built from another
     * constant, is never re-expanded. This matters for CredituseUpdateLimitService_0 and
     * CreditLimitSubmitValidator_7, whose slots can take free text.
     */
    CreditLimitSaveValidator_4(new LangBridge("授信到期日期不能为空。", "CreditLimitSaveValidator_4")),
    CreditLimitSubmitValidator_0(new LangBridge("到期日期不能小于生效日期。", "CreditLimitSubmitValidator_0")),
    CreditLimitSubmitValidator_2(new LangBridge("第%1$s行资金组织[%2$s]重复，请修改。", "CreditLimitSubmitValidator_2")),
    CreditLimitSubmitValidator_4(new LangBridge("混合共享中的授信类别不能为空，请修改。", "CreditLimitSubmitValidator_4")),
    CreditLimitSubmitValidator_5(new LangBridge("混合共享中的资金组织不能为空，请修改。", "CreditLimitSubmitValidator_5")),
    CreditLimitSubmitValidator_7(new LangBridge("混合共享分录第“%1$s”行，%2$s", "CreditLimitSubmitValidator_7")),
    CreditLimitSubmitValidator_8(new LangBridge("资金组织[%s]在组织共享分录中不存在，请修改。", "CreditLimitSubmitValidator_8")),
    CreditLimitSubmitValidator_9(new LangBridge("授信类别[%s]在类别共享分录中不存在，请修改。", "CreditLimitSubmitValidator_9")),
    CreditLimitSubmitValidator_10(new LangBridge("资金组织+授信类别重复，请修改。", "CreditLimitSubmitValidator_10")),
    CreditLimitSubmitValidator_11(new LangBridge("组织共享第%1$s行分配额度不能大于总授信额度[%2$s]，请修改。", "CreditLimitSubmitValidator_11")),
    CreditLimitSubmitValidator_12(new LangBridge("类别共享第%1$s行单项限额不能大于总分配额度[%2$s]，请修改。", "CreditLimitSubmitValidator_12")),
    CreditLimitSubmitValidator_14(new LangBridge("混合共享分录第%s行，限定额度不能大于总授信额度。", "CreditLimitSubmitValidator_14")),
    CreditLimitSubmitValidator_16(new LangBridge("总授信额度不能为空。", "CreditLimitSubmitValidator_16")),
    CreditLimitSubmitValidator_17(new LangBridge("组织共享第%1$s行单项限额不能大于总分配额度[%2$s]，请修改。", "CreditLimitSubmitValidator_17")),
    CreditLimitSubmitValidator_18(new LangBridge("类别共享第%1$s行分配额度不能大于总授信额度[%2$s]，请修改。", "CreditLimitSubmitValidator_18")),
    CreditLimitSubmitValidator_19(new LangBridge("组织共享分录不能为空。", "CreditLimitSubmitValidator_19")),
    CreditLimitSubmitValidator_20(new LangBridge("组织共享第%s行分配额度不能有值，请清空。", "CreditLimitSubmitValidator_20")),
    CreditLimitSubmitValidator_21(new LangBridge("类别共享第%s行分配额度不能有值，请清空。", "CreditLimitSubmitValidator_21")),
    CreditLimitSubmitValidator_22(new LangBridge("组织共享第%s行限定额度不能有值，请清空。", "CreditLimitSubmitValidator_22")),
    CreditLimitSubmitValidator_23(new LangBridge("类别共享第%s行限定额度不能有值，请清空。", "CreditLimitSubmitValidator_23")),
    CreditLimitSubmitValidator_27(new LangBridge("组织共享第%s行分配额度不能为空。", "CreditLimitSubmitValidator_27")),
    CreditLimitSubmitValidator_28(new LangBridge("类别共享第%s行分配额度不能为空。", "CreditLimitSubmitValidator_28")),
    CreditLimitSubmitValidator_29(new LangBridge("组织[%s]已发生占用，请在组织共享中添加。", "CreditLimitSubmitValidator_29")),
    CreditLimitSubmitValidator_30(new LangBridge("授信类别[%s]已发生占用，请在类别共享中添加。", "CreditLimitSubmitValidator_30")),

    /**
     * _02 takes one %s; _01 is a fixed sentence.
     */
    CreditLimitAutoCloseValidator_01(new LangBridge("授信额度单的“到期日期”应早于或等于今天。", "CreditLimitAutoCloseValidator_01")),
    CreditLimitAutoCloseValidator_02(new LangBridge("“%s”单据非已审核，不能执行关闭授信操作。", "CreditLimitAutoCloseValidator_02")),

    /**
     * This text has one %s placed directly after a word with no brackets, so whatever text is
     * passed is inserted exactly as given.
     */
    CreditLimitService_21(new LangBridge("业务单据%s已发生授信占用，请检查。", "CreditLimitService_21")),

    /**
     * The text has no placeholders.
     */
    CreditLimitChangeValidator_0(new LangBridge("只有已审核且未关闭的授信额度单才能进行变更。", "CreditLimitChangeValidator_0")),

    /**
     * The text has no placeholders.
     */
    CreditlimitHelper_0(new LangBridge("当前债务余额为0，不允许反审核保证金追加单。", "CreditlimitHelper_0")),

    /**
     * The lone semicolon ends the constant list and is required because fields and methods follow.
     * New constants go above it, each followed by a comma.
     */
    ;

    /**
     * Assigned only in the constructor, so each constant keeps the bridge created in its own
     * declaration for the life of the class.
     */
    private LangBridge bridge;

    /**
     * Enum constructors are implicitly private. This one runs once per constant when the enum
     * class is initialised, creating one LangBridge each.
     */
    CreditmBusResourceEnum(LangBridge bridge) {
        this.bridge = bridge;
    }

    /**
     * Returns the bridge's text without formatting, so any %s or %n$s in it appears literally. A
     * call with no arguments binds here rather than to the varargs overload, because Java prefers
     * the non-varargs match.
     */
    public String loadKDString() {
        return bridge.loadKDString();
    }

    /**
     * Fetches the same text as the no-argument form, then uses it as a String.format template.
     * Passing fewer arguments than the template references throws MissingFormatArgumentException,
     * while surplus arguments are ignored. Null elements print as null, and an explicit (Object[])
     * null counts as no arguments.
     */
    public String loadKDString(Object... args) {
        return String.format(bridge.loadKDString(), args);
    }

    /**
     * Private and static, so only this enum can create bridges, and no bridge holds a reference to
     * an enum instance. Every instance receives the same third constructor argument.
     */
    private static class LangBridge extends MultiLangEnumBridge {
        /**
         * The shared project key passed to every bridge. Changing it changes the key for all
         * constants at once.
         */
        private static final String TMC_CREDITM_BUSPLUGIN = "tmc-creditm-business";

        /**
         * Forwards the default text and the resource ID in the order the constants supply them,
         * appending the fixed project key as the third argument to the MultiLangEnumBridge
         * constructor.
         */
        public LangBridge(String description, String resourceID) {
            super(description, resourceID, TMC_CREDITM_BUSPLUGIN);
        }
    }
}
