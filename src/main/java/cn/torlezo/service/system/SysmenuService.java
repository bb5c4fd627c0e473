/*
 * Handles system-menu requests chosen by the P_ACTION value: it reads menu rows, copies library
 * menus into a product, generates interface definitions for a product's apps, and writes those
 * definitions to a Word document. Every query is a concatenated SQL condition, and request and row
 * values pass through escapeSql first. The product-scoped actions start by resolving MAINAPPID to
 * a SYS_PRODUCT row and use only the first match. That row's PID then prefixes or filters every
 * later row. createTmpl fills SYS_INTERFACE and SYS_INTERFACEPARAM, which createDcmt later reads,
 * so a document shows the state of the last generation run.
 */
package cn.torlezo.service.system;

import cn.torlezo.dao.BaseDao;
import cn.torlezo.model.DynaBean;
import cn.torlezo.service.ParentService;
import cn.torlezo.util.CacheUtil;
import cn.torlezo.util.FileOperUtil;
import cn.torlezo.util.SyConstant;
import cn.torlezo.util.word.Document;
import cn.torlezo.util.word.DocumentBuilder;
import cn.torlezo.util.word.Font;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javacommon.util.JsonUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 系统菜单相关操作.
 */
public class SysmenuService extends ParentService {

	/**
	 * Starts from an empty DynaBean, and only MENUITEM and ALLMENUS replace it with a list of
	 * rows. The write actions, SYNCTOWX and any unmatched action value all return that empty bean.
	 */
	@Override
	public Object execute(HttpServletRequest request,HttpServletResponse response,
			BaseDao baseDao, DynaBean paramBean) throws SQLException, Exception {
		
		Object dynaBeanMain = new DynaBean();
		
		String actId = paramBean.getStr("P_ACTION");
		
		switch(actId){
		
			case "MENUITEM":
				dynaBeanMain=getMenuItem(baseDao,paramBean,request);
				break;
			case "ALLMENUS":
				dynaBeanMain=getAllMenus(baseDao,paramBean,request);
				break;
			case "CREATEFROMLIB":
				createFromLib(baseDao,paramBean,request);
				break;
			case "CREATEIMPL":
				createTmpl(baseDao,paramBean,request);
				break;
			case "CREATEDCMT":
				createDcmt(baseDao,paramBean,request,response);
				break;
			case "SYNCTOWX":
				break;
		}
		
		return dynaBeanMain;
	}

	/**
	 * 转义SQL字符串中的单引号.
	 */
	private static String escapeSql(String value) {
		// Doubles each single quote so the value stays inside one quoted SQL literal, e.g. a'b
		// becomes a''b. A null input returns null, which string concatenation in the callers turns
		// into the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Matches both the PID request value and a MENUID taken from the MANUID request value, and
	 * returns every row that fits as maps.
	 */
	private List<Map> getMenuItem(BaseDao baseDao, DynaBean paramBean,HttpServletRequest request) throws Exception {
		return baseDao.findWithQueryMap("", new DynaBean("SYS_MENU","AND PID='"+escapeSql(paramBean.getStr("PID"))+"'" +
				" AND MENUID='"+escapeSql(paramBean.getStr("MANUID"))+"'"));
	}

	
	/**
	 * Builds a two-level menu tree for one product PID: the top-level rows come first, and each
	 * row then carries its direct children under the CHILD key.
	 */
	private List<Map> getAllMenus(BaseDao baseDao, DynaBean paramBean,HttpServletRequest request) throws Exception {
		String strCond = "";
		// With PARENT absent or empty, the top level is the set of rows whose PARENT equals the
		// PID itself. For example, PID=P1 with no PARENT gives AND PID='P1' AND PARENT='P1',
		// ordered by sort.
		if(paramBean.getStr("PARENT","").length()==0){
			strCond = "AND PARENT='"+escapeSql(paramBean.getStr("PID"))+"'";
		}else{
			strCond = "AND PARENT='"+escapeSql(paramBean.getStr("PARENT"))+"'";
		}
		
		List<Map> dbItems = baseDao.findWithQueryMap("", new DynaBean("SYS_MENU","AND PID='"+escapeSql(paramBean.getStr("PID"))+"' "+strCond,"sort"));
		for (Map dbItem : dbItems) {
			// Runs one extra query per top-level row for the same PID and passes no order
			// argument, unlike the top-level query. Rows below the children are not loaded.
			dbItem.put("CHILD",baseDao.findWithQueryMap("", new DynaBean("SYS_MENU","AND PID='"+escapeSql(paramBean.getStr("PID"))+"' AND PARENT='"+escapeSql(String.valueOf(dbItem.get("MENUID")))+"'")));
		}
		return dbItems;
	}
	
	/**
	 * 从产品树中导入菜单,以及应用.
	 * @param baseDao
	 * @param paramBean
	 * @param request
	 * @throws Exception
	 */
	private void createFromLib(BaseDao baseDao, DynaBean paramBean,HttpServletRequest request) throws Exception {
		// Copies MENU rows from the library PIDs named in the product's PARENTPID into the
		// product's own PID, along with the APP rows under each menu. MAINAPPID must match a
		// SYS_PRODUCT row: with no row, pBean stays null and reading PID on it throws
		// NullPointerException.
		String productId = paramBean.getStr("MAINAPPID");
		List<DynaBean> productList = baseDao.findWithQueryNoCache("", new DynaBean("SYS_PRODUCT" , "and id='"+escapeSql(productId)+"'"));
		DynaBean pBean = null;
		if(productList.size()>0){
			pBean = productList.get(0);
		}
		String pId = pBean.getStr("PID", "");
		
		// The comma list becomes an IN list, e.g. PARENTPID "A,B" gives pid in ('A','B'). Escaping
		// runs before the split, so quotes inside a value are doubled while the commas still
		// separate the values.
		List<DynaBean> libMenus= baseDao.findWithQueryNoCache("",new DynaBean("SYS_MENU" ," and pid in ('" + escapeSql(pBean.getStr("PARENTPID", "")).replaceAll("\\,","','") + "')  and MENUTYPE='MENU'","PID,MENUID"));
		List<DynaBean> updateBeans =new ArrayList<>();//批量插入bean.
		DynaBean localBean;
		for (DynaBean dbItem:libMenus) {
			// A copied menu id is the product PID followed by the library MENUID, e.g. P1 and M01
			// give P1M01. A copy that already exists is not added again, but its APP children are
			// still examined below. This check reads the database, not updateBeans.
			List<DynaBean> copiedMenus= baseDao.findWithQueryNoCache("",new DynaBean("SYS_MENU" ," and menuId='"+ escapeSql(pId + dbItem.getStr("MENUID")) +"' and PID='"+ escapeSql(pId) +"'"));
			if(copiedMenus.size()==0){
				localBean=DynaBean.clone(dbItem);
				// Clearing ID keeps the copy from carrying the library row's ID into the insert.
				localBean.setStr("ID", "");
				localBean.setStr("PID", pId);
				// An empty PARENT stays empty so top-level menus remain top-level; any other value
				// gets the same prefix as MENUID, so parent links point at copied rows.
				localBean.setStr("PARENT", localBean.getStr("PARENT","").length()==0 ? "" : pId + localBean.getStr("PARENT"));
				localBean.setStr("MENUID", pId + localBean.getStr("MENUID"));
				// replaceAll treats the library PID as a regular expression and replaces every
				// match in APPFILTER with the product PID.
				localBean.setStr("APPFILTER", localBean.getStr("APPFILTER", "").replaceAll(dbItem.getStr("PID"), pId));
				localBean.setStr("TABLE_CODE", "SYS_MENU");
				updateBeans.add(localBean);
			}
			// Selects the library APP rows whose PARENT is this library menu. It excludes MENUIDs
			// that already appear among APP rows under the copied parent, e.g. P1M01, in the
			// product PID.
			List<DynaBean> childMenus= baseDao.findWithQueryNoCache("",new DynaBean("SYS_MENU" ,"and MENUID not in(select MENUID from SYS_MENU where MENUTYPE='APP' and parent='"+escapeSql(pId + dbItem.getStr("MENUID")) +"' and PID='"+escapeSql(pId)+"') "
									+ " and MENUTYPE='APP' and PARENT='" + escapeSql(dbItem.getStr("MENUID","")) +"' and PID='"+ escapeSql(dbItem.getStr("PID","")) +"' "));
			for (DynaBean dbItemChild:childMenus) {
				localBean=DynaBean.clone(dbItemChild);
				localBean.setStr("ID", "");
				localBean.setStr("PID", pId);
				localBean.setStr("MENUID", pId + localBean.getStr("MENUID"));
				// APP rows always sit under a menu, so their PARENT is prefixed without the
				// empty-value test used for menus.
				localBean.setStr("PARENT",  pId + localBean.getStr("PARENT"));
				localBean.setStr("APPFILTER", localBean.getStr("APPFILTER", "").replaceAll(dbItem.getStr("PID"), pId));
				localBean.setStr("TABLE_CODE", "SYS_MENU");
				updateBeans.add(localBean);
			}
		}
		// Menus and apps are written by one batch call after both loops, so the existence checks
		// above never see rows added in the same run.
		baseDao.insertBatList("", updateBeans);//批量插入数据库.
	}
	
	/**
	 * 生成接口文档
	 * @param baseDao
	 * @param paramBean
	 * @param request
	 * @throws Exception
	 */
	private void createDcmt(BaseDao baseDao, DynaBean paramBean,HttpServletRequest request,HttpServletResponse response) throws Exception {
		// Writes a Word document with four numbered sections for each enabled SYS_INTERFACE row of
		// each enabled app menu in the product. The rows come from SYS_INTERFACE and
		// SYS_INTERFACEPARAM as createTmpl stored them. Nothing is written to the response.
		String productId = paramBean.getStr("MAINAPPID");
		List<DynaBean> productList = baseDao.findWithQueryNoCache("", new DynaBean("SYS_PRODUCT" , "and id='"+escapeSql(productId)+"'"));
		DynaBean pBean = null;
		if(productList.size()>0){
			pBean = productList.get(0);
		}
		String pId = pBean.getStr("PID", "");
		
		// Only menu rows of this PID that have an APPID and ENABLE='Y' contribute sections.
		List<DynaBean> appMenus = baseDao.findWithQueryNoCache("", new DynaBean("SYS_MENU" , " and PID='"+escapeSql(pId)+"' and APPID is not null and ENABLE='Y'"));
        Document document = new Document();
        
        // The output goes to a temp folder under the web application's real root path, and
        // delAllFile is called on it before anything is generated.
        String folder = request.getSession().getServletContext().getRealPath("/");
		folder = folder + File.separator + "temp" + File.separator;   
		FileOperUtil.delAllFile(folder+File.separator);
		FileOperUtil.newFolder(folder);
		FileOperUtil.newFolder(folder+File.separator);
		String name = "接口文档.doc";
		// The document is saved only when at least one app menu was found. With none, no file is
		// produced.
		if(appMenus.size()>0){
			Map<String, Object> map=null;
			for(DynaBean menuBean:appMenus){
				List<DynaBean> appInterfaces = baseDao.findWithQueryNoCache("", new DynaBean("SYS_INTERFACE" , " and PID='"+escapeSql(pId)+"' and APPID='"+escapeSql(menuBean.getStr("APPID"))+"'"));
				// Each app gets a new builder over the same Document, so sections from all apps
				// add up in one file in query order.
				DocumentBuilder builder = new DocumentBuilder(document);
				for (DynaBean dynaBean : appInterfaces) {
					builder.insert(dynaBean.getStr("IMPLNAME"), Font.getFontTitle(15));
					builder.insertln();
					builder.insert("1.功能", Font.getFontTitle(12));
					builder.insertln();
					builder.insertln(dynaBean.getStr("IMPLNAME"), Font.getFontText());
					builder.insert("2.用法", Font.getFontTitle(12));
					builder.insertln();
					builder.insertln("http请求"+dynaBean.getStr("REQWAY")+"都支持", Font.getFontText());
					builder.insertln("请求URL:");
					// Builds the URL from the interface row. For example, PID P1, REQURL A1,
					// VERSION 1.0 and REQTYPE INFO give
					// /server/api/P1/A1/1.0/INFO?TIMESTAMP=&TOKEN=&PAGESIZE=&PAGENUM=&LAT=0&LNG=0,
					// and the host and port stay as placeholder text.
					builder.insert("http://服务器ip:端口/server/api/"+dynaBean.getStr("PID")+"/"+dynaBean.getStr("REQURL")+"/"+dynaBean.getStr("VERSION")+"/"+dynaBean.getStr("REQTYPE")+"?" +
					"TIMESTAMP=&TOKEN=" +
					"&PAGESIZE=&PAGENUM=" +
					"&LAT=0&LNG=0");
					builder.setParaFormat(0, 0);
					builder.insertln();
					builder.insert("3.参数说明", Font.getFontTitle(12));
					builder.insertln();
					// Parameters are linked by the menu's APPID and the interface's IMPLID, which
					// createTmpl generates fresh on each run.
					List<DynaBean> interfaceParams = baseDao.findWithQueryNoCache("", new DynaBean("sys_interfaceparam" , " and APPID='"+escapeSql(menuBean.getStr("APPID"))+"' and IMPLID = '"+escapeSql(dynaBean.getStr("IMPLID"))+"'"));
					int j = 1;
					// A new map for each interface keeps the sample responses from sharing DATA
					// entries. TIMESTAMP is the time of generation, not of any request.
					map= new HashMap<String, Object>();
					map.put("ACT",dynaBean.getStr("APPID"));
					map.put("CODE", "0");
					map.put("MSG", "请求成功");
					map.put("TIMESTAMP", System.currentTimeMillis());
					Map<String, Object> map2 = new HashMap<String, Object>();
					for (DynaBean dynaBean2 : interfaceParams) {
						builder.insertln(j + "." + dynaBean2.getStr("PARAMNAME") +"："+ dynaBean2.getStr("REMARK"), Font.getFontText());
						// The numbered list keeps every parameter, but the sample map keeps one
						// entry per PARAMNAME. For example, an INFO key field stored as both a
						// data row and a where row prints twice but appears once, with the later
						// REMARK.
						map2.put(dynaBean2.getStr("PARAMNAME"), dynaBean2.getStr("REMARK"));
						j++;
					}
					map.put("DATA", map2);
					builder.insert("4.返回样例", Font.getFontTitle(12));
					builder.insertln();
					// The sample is the serialized map, so the DATA parameters appear as a nested
					// object next to ACT, CODE, MSG and TIMESTAMP.
					String sampleJson  = JsonUtils.toJson(map);
				    builder.insertln(sampleJson, Font.getFontText());
				}
			}
			System.out.println("---开始生成---");
	        // The file is saved first, and only then are close and releaseCom called on the
	        // document.
	        document.saveAs(folder+File.separator+name); 
	        System.out.println("生成地址如下===>："+folder);
	        document.close(); 
	        document.releaseCom();		

			System.out.println("---生成成功!----");
		}
	}
	
	/**
	 * 生成模板接口.
	 * @param baseDao
	 * @param paramBean
	 * @param request
	 * @throws SQLException
	 * @throws Exception
	 */
	private void createTmpl(BaseDao baseDao, DynaBean paramBean,HttpServletRequest request) throws SQLException, Exception {
		// Regenerates the interface rows of every app linked to the product. For each app and each
		// of the nine request types, it removes the earlier rows for that type and queues a new
		// SYS_INTERFACE row plus its SYS_INTERFACEPARAM rows.
		String productId = paramBean.getStr("MAINAPPID");//产品表ID.
		//通过产品ID,获取所有菜单,应用ID.
		List<DynaBean> productList = baseDao.findWithQueryNoCache("", new DynaBean("SYS_PRODUCT" , "and id='"+escapeSql(productId)+"'"));
		DynaBean pBean = null;
		if(productList.size()>0){
			pBean = productList.get(0);
		}
		String pId = pBean.getStr("PID", "");
		// Covers apps referenced by the product's menus, plus item apps that sys_applinks attaches
		// to those apps as mainapp.
		List<DynaBean> productApps = baseDao.findWithQueryNoCache("", new DynaBean("SYS_APP" , "and (appid in (select appid from sys_menu where pid='"+escapeSql(pId)+"')" +
																" or appid in(select itemapp from sys_applinks where mainapp in (select appid from sys_menu where pid='"+escapeSql(pId)+"')))"));
		if(productApps.size()>0){
			DynaBean dynaBeanMain=null;
			// The position in this array sets the SORT suffix, and each entry needs a
			// SYSINTERFACEMETHOD dictionary row.
			String[] acts={"CREATE","UPDATE","INFO","LISTINFO","REMOVE", "LISTDETAIL", "INFOLIST","IMPORT","EXPORT"};
			// Each act's REMARK is read from these rows without a null check, so an act with no
			// DICVALUE match leaves methodDic null and fails when the remark is set below.
			List<Map> metList = baseDao.findWithQueryMap("", new DynaBean("SYS_DICDETAIL"," and dicid='SYSINTERFACEMETHOD'")); 
			HashMap methodDic;
			int i =1;
			List<DynaBean> insertList = new ArrayList<>();
			for (DynaBean dynaBean : productApps) {
				// j restarts for each app, while i counts apps from 1 and grows only after all
				// acts of an app.
				int j =1;
				for (String act : acts) {//循环每个接口类型.
					methodDic= null;
					for (Map map : metList) {
						if(act.equals(map.get("DICVALUE").toString())){
							// The cast requires findWithQueryMap to return HashMap instances.
							methodDic= (HashMap)map;
							break;
						}
					}
					dynaBeanMain = new DynaBean("SYS_INTERFACE");
					dynaBeanMain.setStr("PID",pId);
					dynaBeanMain.setStr("APPID",dynaBean.getStr("APPID"));
					long count = baseDao.findCountWithQuery("",new DynaBean("SYS_INTERFACE"," and PID='"+escapeSql(pId)+"' and APPID='"+escapeSql(dynaBean.getStr("APPID"))+"'  and REQTYPE='"+act+"'"));
					// Parameter rows are deleted before interface rows because their delete finds
					// its implids through a subquery on sys_interface. Reversing the order would
					// leave the old parameters behind.
					if(count!=0){
						//删除之前数据.
						baseDao.delete("", new DynaBean("SYS_INTERFACEPARAM"," and implid in (select implid from sys_interface where REQTYPE='"+act+"' and PID='"+escapeSql(pId)+"' and APPID='"+escapeSql(dynaBean.getStr("APPID"))+"')" +
						" and PID='"+escapeSql(pId)+"' and APPID='"+escapeSql(dynaBean.getStr("APPID"))+"'"));
						baseDao.delete("", new DynaBean("SYS_INTERFACE"," and PID='"+escapeSql(pId)+"' and APPID='"+escapeSql(dynaBean.getStr("APPID"))+"'  and REQTYPE='"+act+"'"));
					}
					
					boolean isview = false;
					// When the app is missing from the cache, the act is skipped after its old
					// rows were already deleted above, so that type ends with no rows, and j does
					// not advance.
					DynaBean sourceApp = CacheUtil.getSysapp(baseDao.getReadCache(), dynaBean.getStr("APPID"), baseDao);//获取原始表信息.
					if(sourceApp!=null){
						// TABLETYPE defaults to TABLE; only VIEW marks a view. Views still get
						// interface rows but no DATA parameter for CREATE, UPDATE or REMOVE.
						if(sourceApp.getStr("TABLETYPE", "TABLE").equals("VIEW")){
							isview = true;//视图
						}
					}else{
						continue;
					}
					// A new UUID on every run links the interface to its parameters and to the
					// documents createDcmt builds.
					dynaBeanMain.setStr("IMPLID",SyConstant.getUUID());
					String name ="";
					// IMPORT and EXPORT have no case, so their IMPLNAME is the bare APPNAME.
					switch (act) {
					case "CREATE":
						name="创建";
						break;
					case "UPDATE":
						name="更新";
						break;
					case "INFO":
						name="详情";
						break;
					case "INFOLIST":
						name="详情";
						break;
					case "LISTINFO":
						name="列表";
						break;
					case "REMOVE":
						name="删除";
						break;
					case "LISTDETAIL":
						name="列表";
						break;
					}
					dynaBeanMain.setStr("IMPLNAME",sourceApp.getStr("APPNAME")+name);
					// REQURL, VERSION and REQTYPE form the path that createDcmt prints for this
					// interface.
					dynaBeanMain.setStr("REQURL",dynaBean.getStr("APPID"));
					dynaBeanMain.setStr("REQWAY","GET,POST");
					dynaBeanMain.setStr("REQTYPE",act);
					dynaBeanMain.setStr("VERSION","1.0");
					dynaBeanMain.setStr("ENABLE","Y");
					// Gives the app index followed by the act position. For example, the second
					// app (i=2) at its third reached act (j=3) gets SORT 23. With nine acts, app i
					// stays within i*10+1 to i*10+9.
					dynaBeanMain.setStr("SORT",""+(i*10+j++));
					dynaBeanMain.setStr("NEEDUSERTOKEN","N");
					dynaBeanMain.setStr("NEEDTIMESTAMP","N");
					dynaBeanMain.setStr("NEEDLAT","N");
					dynaBeanMain.setStr("NEEDLNG","N");
					dynaBeanMain.setStr("REMARK",methodDic.get("REMARK").toString());
					dynaBeanMain.setStr("ISLIB","N");
					dynaBeanMain.setStr("LANGUAGE","zh-CN");
					insertList.add(dynaBeanMain);
					// Reads the field map list from the cached app. Each map is loaded into a
					// throwaway DynaBean to read FIELDCODE, FIELDNAME and KEYSEQ.
					List<Map> fieldsBeanList = (ArrayList<Map>)sourceApp.get("P_APPFIELDS");//应用字段信息list.
					switch (act) {
					case "CREATE": {//数据表单
						if(!isview){
							DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
							dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
							dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
							dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
							dynaBeanC.setStr("PARAMNAME", "DATA");
							dynaBeanC.setStr("REMARK", "DATA=[{'ID':''...}...],此内容可以为多个,表示批量新增。");
							dynaBeanC.setStr("PARAMTYPE", "PAPAMDATA");
							dynaBeanC.setStr("ISNULL", "Y");
							dynaBeanC.setStr("GETPUT", "PUT");
							dynaBeanC.setStr("SORT", "0");
							dynaBeanC.setStr("PID", pId);
							insertList.add(dynaBeanC);
						}
						break;
					}
					case "UPDATE": {
						break;
					}
					// INFO gets an ID where-parameter and one PUT data parameter per field. Fields
					// with KEYSEQ=Y (default N) also get a GET where-parameter under the same
					// PARAMNAME.
					case "INFO": {//数据表单详情
						//字段  调用.
						DynaBean dbb =new DynaBean("SYS_INTERFACEPARAM");
						dbb.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dbb.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dbb.setStr("PARAMID", SyConstant.getUUID());
						dbb.setStr("PARAMNAME", "ID");
						dbb.setStr("PARAMTYPE", "PARAMWHERE");
						dbb.setStr("ISNULL", "Y");
						dbb.setStr("GETPUT", "GET");
						dbb.setStr("VALUETYPE", "STR");
						dbb.setStr("SORT", "9");
						dbb.setStr("PID", pId);
						dbb.setStr("REMARK", "");
						insertList.add(dbb);
						for (Map map : fieldsBeanList) {
							DynaBean fieldBean = new DynaBean("");//字段模型表.
							fieldBean.setValues(map);//添加到主应用字段里.
							DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
							dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
							dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
							dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
							dynaBeanC.setStr("PARAMNAME", fieldBean.getStr("FIELDCODE"));
							dynaBeanC.setStr("REMARK", fieldBean.getStr("FIELDNAME"));
							dynaBeanC.setStr("PARAMTYPE", "PAPAMDATA");
							dynaBeanC.setStr("ISNULL", "Y");
							dynaBeanC.setStr("GETPUT", "PUT");
							dynaBeanC.setStr("SORT", "0");
							dynaBeanC.setStr("PID", pId);
							insertList.add(dynaBeanC);
							
							//主键字段另作为查询条件.
							if(!act.equals("CREATE")&&fieldBean.getStr("KEYSEQ", "N").equals("Y")){
								dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
								dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
								dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
								dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
								dynaBeanC.setStr("PARAMNAME", fieldBean.getStr("FIELDCODE"));
								dynaBeanC.setStr("REMARK", fieldBean.getStr("FIELDNAME"));
								dynaBeanC.setStr("PARAMTYPE", "PARAMWHERE");
								dynaBeanC.setStr("ISNULL", "Y");
								dynaBeanC.setStr("GETPUT", "GET");
								dynaBeanC.setStr("SORT", "0");
								dynaBeanC.setStr("PID", pId);
								insertList.add(dynaBeanC);
							}
						}
						break;
					}
					// INFOLIST gets only an ID where-parameter and a LISTDETAIL title parameter
					// with usage text, and no field parameters.
					case "INFOLIST": {
						DynaBean dbb =new DynaBean("SYS_INTERFACEPARAM");
						dbb.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dbb.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dbb.setStr("PARAMID", SyConstant.getUUID());
						dbb.setStr("PARAMNAME", "ID");
						dbb.setStr("PARAMTYPE", "PARAMWHERE");
						dbb.setStr("ISNULL", "Y");
						dbb.setStr("GETPUT", "GET");
						dbb.setStr("VALUETYPE", "STR");
						dbb.setStr("SORT", "9");
						dbb.setStr("PID", pId);
						dbb.setStr("REMARK", "");
						insertList.add(dbb);
						
						dbb =new DynaBean("SYS_INTERFACEPARAM");
						dbb.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dbb.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dbb.setStr("PARAMID", SyConstant.getUUID());
						dbb.setStr("PARAMNAME", "LISTDETAIL");
						dbb.setStr("PARAMTYPE", "PARAMTITLE");
						dbb.setStr("ISNULL", "Y");
						dbb.setStr("GETPUT", "GET");
						dbb.setStr("VALUETYPE", "STR");
						dbb.setStr("SORT", "9");
						dbb.setStr("PID", pId);
						dbb.setStr("REMARK", "&LISTDETAIL=[{AID:''}]"
								+ "接口说明:接口功能:获取列表及列表子表内容参数LISTDETAIL:接口名称AID:主列表元数据LISTDETAIL:子列表参数,包含4个参数分别为AID(必填参数,子表元数据名称),PAGESIZE(本次请求数量),PAGENUM(本次请求页数),ORDER(排序选项名称,选项名称后可以加空格及desc表示倒序)约束条件:AID(主列表元数据)及LISTDETAIL中的AID必须要有关系,且都是本产品的接口.");
						insertList.add(dbb);
						break;
					}
					// LISTINFO gets the PAGENUM, PAGESIZE, WHERE and ORDER title parameters,
					// marked not nullable, followed by one GET where-parameter per field.
					case "LISTINFO": {//数据列表
						//PAGENUM
						DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", "PAGENUM");
						dynaBeanC.setStr("PARAMTYPE", "PARAMTITLE");
						dynaBeanC.setStr("ISNULL", "N");
						dynaBeanC.setStr("GETPUT", "GET");
						dynaBeanC.setStr("VALUETYPE", "NUM");
						dynaBeanC.setStr("SORT", "10");
						dynaBeanC.setStr("PID", pId);
						dynaBeanC.setStr("REMARK", "分页数量，整数，第一页为0，以此类推。");
						insertList.add(dynaBeanC);
						
						//PAGESIZE
						dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", "PAGESIZE");
						dynaBeanC.setStr("PARAMTYPE", "PARAMTITLE");
						dynaBeanC.setStr("ISNULL", "N");
						dynaBeanC.setStr("GETPUT", "GET");
						dynaBeanC.setStr("VALUETYPE", "NUM");
						dynaBeanC.setStr("SORT", "9");
						dynaBeanC.setStr("PID", pId);
						dynaBeanC.setStr("REMARK", "偏移数量，整数，返回记录数量。");
						insertList.add(dynaBeanC);
						//condition(and todonum>5 and ...)
						dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", "WHERE");
						dynaBeanC.setStr("PARAMTYPE", "PARAMTITLE");
						dynaBeanC.setStr("ISNULL", "N");
						dynaBeanC.setStr("GETPUT", "GET");
						dynaBeanC.setStr("VALUETYPE", "STR");
						dynaBeanC.setStr("SORT", "10");
						dynaBeanC.setStr("PID", pId);
						dynaBeanC.setStr("REMARK", "条件。");
						insertList.add(dynaBeanC);
						//ORDER(ID desc)
						dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", "ORDER");
						dynaBeanC.setStr("PARAMTYPE", "PARAMTITLE");
						dynaBeanC.setStr("ISNULL", "N");
						dynaBeanC.setStr("GETPUT", "GET");
						dynaBeanC.setStr("VALUETYPE", "STR");
						dynaBeanC.setStr("SORT", "9");
						dynaBeanC.setStr("PID", pId);
						dynaBeanC.setStr("REMARK", "排序");
						insertList.add(dynaBeanC);
						
						//字段  调用.
						for (Map map : fieldsBeanList) {
						DynaBean fieldBean =  new DynaBean("");//字段模型表.
						fieldBean.setValues(map);//添加到主应用字段里.
						dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", fieldBean.getStr("FIELDCODE"));
						dynaBeanC.setStr("REMARK", fieldBean.getStr("FIELDNAME"));
						dynaBeanC.setStr("PARAMTYPE", "PARAMWHERE");
						dynaBeanC.setStr("ISNULL", "N");
						dynaBeanC.setStr("VALUETYPE", "STR");
						dynaBeanC.setStr("GETPUT", "GET");
						dynaBeanC.setStr("SORT", "0");
						dynaBeanC.setStr("PID", pId);
						insertList.add(dynaBeanC);
						}
						
						break;
					}
					// LISTDETAIL gets one title parameter with a sample request, followed by one
					// GET where-parameter per field.
					case "LISTDETAIL": {
						//字段  调用.
						DynaBean dbb =new DynaBean("SYS_INTERFACEPARAM");
						dbb.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dbb.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dbb.setStr("PARAMID", SyConstant.getUUID());
						dbb.setStr("PARAMNAME", "LISTDETAIL");
						dbb.setStr("PARAMTYPE", "PARAMTITLE");
						dbb.setStr("ISNULL", "Y");
						dbb.setStr("GETPUT", "GET");
						dbb.setStr("VALUETYPE", "STR");
						dbb.setStr("SORT", "10");
						dbb.setStr("PID", pId);
						dbb.setStr("REMARK", "/CBOOK/LISTDETAIL?TIMESTAMP=15452222&TOKEN=YOUR_TOKEN&PAGESIZE=10&PAGENUM=0&LAT=0&LNG=0&LISTDETAIL=[{AID:%27CVIDEO%27}]"
								+ "接口说明:接口功能:获取列表及列表子表内容参数LISTDETAIL:接口名称AID:主列表元数据LISTDETAIL:子列表参数,包含4个参数分别为AID(必填参数,子表元数据名称),PAGESIZE(本次请求数量),PAGENUM(本次请求页数),ORDER(排序选项名称,选项名称后可以加空格及desc表示倒序)约束条件:AID(主列表元数据)及LISTDETAIL中的AID必须要有关系,且都是本产品的接口.");
						insertList.add(dbb);
						
						for (Map map : fieldsBeanList) {
							DynaBean fieldBean =  new DynaBean("");//字段模型表.
							fieldBean.setValues(map);//添加到主应用字段里.
							DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
							dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
							dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
							dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
							dynaBeanC.setStr("PARAMNAME", fieldBean.getStr("FIELDCODE"));
							dynaBeanC.setStr("REMARK", fieldBean.getStr("FIELDNAME"));
							dynaBeanC.setStr("PARAMTYPE", "PARAMWHERE");
							dynaBeanC.setStr("VALUETYPE", "STR");
							dynaBeanC.setStr("ISNULL", "N");
							dynaBeanC.setStr("GETPUT", "GET");
							dynaBeanC.setStr("SORT", "0");
							dynaBeanC.setStr("PID", pId);
							insertList.add(dynaBeanC);
						}
						break;
					}
						
					// For tables, REMOVE gets one DATA parameter that takes a list of IDs.
					case "REMOVE": {
						if(!isview){
							DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
							dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
							dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
							dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
							dynaBeanC.setStr("PARAMNAME", "DATA");
							dynaBeanC.setStr("REMARK", "DATA=[{'ID':''}] 或者 id=*,*,*,*,则删除多个内容");
							dynaBeanC.setStr("PARAMTYPE", "PAPAMDATA");
							dynaBeanC.setStr("ISNULL", "Y");
							dynaBeanC.setStr("GETPUT", "PUT");
							dynaBeanC.setStr("SORT", "0");
							dynaBeanC.setStr("PID", pId);
							insertList.add(dynaBeanC);
						}
						break;
					}
					// IMPORT and EXPORT get only their interface row.
					case "IMPORT": {
						break;
					}
					case "EXPORT": {
						break;
					}
					}
					//UPDATE 附带批量更新的DATA参数(REMOVE的DATA参数已在其分支加入).
					if(act.equals("UPDATE")&&!isview){
						DynaBean dynaBeanC = new DynaBean("SYS_INTERFACEPARAM");
						dynaBeanC.setStr("IMPLID", dynaBeanMain.getStr("IMPLID"));
						dynaBeanC.setStr("APPID", dynaBeanMain.getStr("APPID"));
						dynaBeanC.setStr("PARAMID", SyConstant.getUUID());
						dynaBeanC.setStr("PARAMNAME", "DATA");
						dynaBeanC.setStr("REMARK", "DATA=[{'ID':''...}...],此内容可以为多个,表示批量更新。");
						dynaBeanC.setStr("PARAMTYPE", "PAPAMDATA");
						dynaBeanC.setStr("ISNULL", "Y");
						dynaBeanC.setStr("GETPUT", "PUT");
						dynaBeanC.setStr("SORT", "0");
						dynaBeanC.setStr("PID", pId);
						insertList.add(dynaBeanC);
					}
				}
				// i advances for each app even when acts were skipped, so SORT values of later
				// apps stay put.
				i++;
			}
			// The interface and parameter rows for all apps are inserted in one call after every
			// delete has run. When no app matches, nothing is deleted or inserted.
			baseDao.insertList("",insertList);
		}
	}
}
