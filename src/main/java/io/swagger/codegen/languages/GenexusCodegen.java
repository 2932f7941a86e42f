/*
 * Turns a parsed Swagger spec into Genexus XML objects. Operations and models go through the
 * inherited DefaultCodegen flow, and the hooks here rename them, map swagger types to Genexus
 * types and tag each parameter, property and return type as "bas", "ext", "sdt" or "Domain". Model
 * processing fills the state that the operation hooks read: sdtNames for name clashes, moduleNames
 * and modules from dotted class names, and domains built from enums. The checks against models
 * therefore only take effect when models are processed before operations. Length settings are
 * built as XML fragments and carried in spare fields such as example, notes and complexType, while
 * fields like nickname, baseName, isEnum and isMultipart carry module names and list flags for the
 * templates. Domains, modules and the JsonObject entry reach the supporting files through
 * additionalProperties, with GUIDs drawn from random UUIDs.
 */
package io.swagger.codegen.languages;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.codegen.CodegenConfig;
import io.swagger.codegen.CodegenModel;
import io.swagger.codegen.CodegenOperation;
import io.swagger.codegen.CodegenParameter;
import io.swagger.codegen.CodegenProperty;
import io.swagger.codegen.CodegenResponse;
import io.swagger.codegen.CodegenType;
import io.swagger.codegen.DefaultCodegen;
import io.swagger.codegen.SupportingFile;
import io.swagger.models.Operation;
import io.swagger.models.properties.Property;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;

public class GenexusCodegen extends DefaultCodegen implements CodegenConfig{
    
    /**
     * Module chain nodes, each holding its own guid, filled by addParentModules and published as
     * "modules"; lookups in this list match on the name path through Module.equals.
     */
    private List<Module> modules = new ArrayList<Module>();
    /**
     * Dotted module names, one entry each, which getDataTypeAndModuleForSDT matches as prefixes of
     * a type name.
     */
    private List<String> moduleNames = new ArrayList<String>();
    /**
     * Genexus types tagged "bas"; a type in neither this list nor extTypes, and not a Domain, is
     * tagged "sdt".
     */
    private List<String> baseTypes;
    /**
     * Types tagged "ext" on parameters and properties; on return types they are tagged "sdt" but
     * still count as primitive.
     */
    private List<String> extTypes;
    /**
     * Enum domains shared by parameters and model properties; addDomain keeps each name in this
     * list unique.
     */
    private List<Domain> domains = new ArrayList<Domain>();
    /**
     * Lowercase class names of the models seen by postProcessModels; an operation id or enum name
     * that matches one is renamed so the two do not clash.
     */
    private List<String> sdtNames = new ArrayList<String>();
    /**
     * Replaced by getDataType each time a type maps to JsonObject, and published under
     * "jsonObject" in the same step.
     */
    private JsonObject jsonObject = null;
    /**
     * Parameter names checked exactly as given; a parameter with one of these names gets an "_"
     * suffix in postProcessOperations.
     */
    private List<String> varNames;
    
    @Override
    public CodegenType getTag() {
        return CodegenType.CLIENT;
    }

    @Override
    public String getName() {
        return "genexus";
    }
    
    @Override
    public String getHelp() {
        return "Generates a Genexus client library.";
    }
    
    public GenexusCodegen(){
        super();
        // Lets defineSDTLevelsInModels link each child model to its parent model.
        supportsInheritance = true;
        outputFolder = "generated-code/Genexus";
        // Each model and each API group is rendered into its own .xml file.
        modelTemplateFiles.put("model.mustache", ".xml");
        apiTemplateFiles.put("api.mustache", ".xml");
        templateDir = "genexus";
        embeddedTemplateDir = "genexus";
        
        // Eight of these are the lowercase names of the supporting files below.
        // addOperationToGroup compares operation ids in lowercase against this set, while
        // toVarName and toParamName compare the name exactly as given.
        reservedWords = new HashSet<String>();
        reservedWords.add("folders");
        reservedWords.add("apiresponse");
        reservedWords.add("callapi");
        reservedWords.add("modules");
        reservedWords.add("apibaseurl");
        reservedWords.add("tojsonformat");
        reservedWords.add("domains");
        reservedWords.add("jsonobject");
        reservedWords.add("execute");
        reservedWords.add("release");
        reservedWords.add("cleanup");
        reservedWords.add("initialize");

        // Fixed objects written once into the output root, beside the per-model and per-API files.
        supportingFiles.add(new SupportingFile("folders.mustache", "", "Folders.xml"));
        supportingFiles.add(new SupportingFile("callApi.mustache", "", "CallApi.xml"));
        supportingFiles.add(new SupportingFile("apiResponse.mustache", "", "ApiResponse.xml"));
        supportingFiles.add(new SupportingFile("modules.mustache", "", "Modules.xml"));
        supportingFiles.add(new SupportingFile("baseURL.mustache", "", "ApiBaseUrl.xml"));
        supportingFiles.add(new SupportingFile("toJsonFormat.mustache", "", "ToJsonFormat.xml"));
        supportingFiles.add(new SupportingFile("domains.mustache", "", "Domains.xml"));
        supportingFiles.add(new SupportingFile("jsonObject.mustache", "", "JsonObject.xml"));
        
        // These GUIDs are made once per generator instance, so every template in a run sees the
        // same values.
        additionalProperties.put("apiGuid", getNewGuid());
        additionalProperties.put("modelGuid", getNewGuid());
        additionalProperties.put("clientGuid", getNewGuid());
        additionalProperties.put("clientApiGuid", getNewGuid());
        additionalProperties.put("baseUrlGuid", getNewGuid());
        
        // All numeric swagger types collapse into Numeric, binary and ByteArray become VarChar,
        // and "object" becomes JsonObject, which makes getDataType register the JsonObject entry.
        typeMapping.put("integer", "Numeric");
        typeMapping.put("long", "Numeric");
        typeMapping.put("double", "Numeric");
        typeMapping.put("number", "Numeric");
        typeMapping.put("float", "Numeric");
        typeMapping.put("BigDecimal", "Numeric");
        typeMapping.put("string", "VarChar");
        typeMapping.put("boolean", "Boolean");
        typeMapping.put("date", "Date");
        typeMapping.put("DateTime", "DateTime");
        typeMapping.put("level", "Level");
        typeMapping.put("file", "File");
        typeMapping.put("binary", "VarChar");
        typeMapping.put("ByteArray", "VarChar");
        typeMapping.put("object", "JsonObject");
        
        // Membership in these two lists decides the "bas", "ext" or "sdt" tag given by the
        // define*Type methods.
        baseTypes = new ArrayList<String>(Arrays.asList("Numeric", "VarChar", "Boolean", "DateTime", "Date"));
        extTypes = new ArrayList<String>(Arrays.asList("File"));
               
        importMapping = new HashMap<String, String>();
        
        // Names of locals used in the generated call code; postProcessOperations appends "_" to
        // any parameter with one of these names.
        varNames = new ArrayList<String>(Arrays.asList("message",
                                                       "success",
                                                       "localFileFormParams",
                                                       "localVarFormParams",
                                                       "localVarStatusCode",
                                                       "localVarResponse",
                                                       "localVarQueryParams",
                                                       "localVarPathParams",
                                                       "localVarPath"));

    }
        
    /**
     * The declaration is the swagger type name; the Genexus type is applied afterwards by
     * getDataType in the post-processing hooks.
     */
    @Override
    public String getTypeDeclaration(Property p) {
        return getSwaggerType(p);
    }
    
    /**
     * Maps a swagger type through typeMapping and leaves unknown names unchanged apart from
     * hyphens, so "object" gives "JsonObject" and "pet-kind" gives "pet_kind". A null type is not
     * handled here.
     */
    private String getDataType(String dataType){
        if(typeMapping.containsKey(dataType))
           dataType = typeMapping.get(dataType);
        // Each JsonObject hit creates a new entry with new GUIDs, which replaces the published
        // one.
        if (dataType.equals("JsonObject"))
        {
            jsonObject = new JsonObject();
            additionalProperties.put("jsonObject", jsonObject);
        }
        return dataType.replaceAll("-", "_");
    }
    
    @Override
    public String toVarName(String name) {
        // sanitize name
        if (reservedWords.contains(name)) {
            name = escapeReservedWord(name);
        }
        return name.replaceAll("-", "_").replaceAll(" ", "_");
    }

    @Override
    public String toParamName(String name) {
        // A reserved name returns as soon as it is escaped and skips the replacements; any other
        // name such as "page-size.max" becomes "page_size_max".
        if (reservedWords.contains(name)) {
            return escapeReservedWord(name);
        }
        return name.replaceAll("-", "_").replaceAll("\\.", "_");
    }
    
    @Override
    public String escapeReservedWord(String name) {
        // A reserved name only gains a trailing underscore, so "modules" becomes "modules_".
        return name + "_";
    }
    
    @Override
    public void addOperationToGroup(String tag, String resourcePath, Operation operation, CodegenOperation co, Map<String, List<CodegenOperation>> operations) {       
        // Each operation is grouped on its own under its final id rather than under its tag. The
        // id is capitalized and loses its dots, so "pet.find" becomes "Petfind".
        co.operationId = (co.operationId.substring(0, 1).toUpperCase() + co.operationId.substring(1)).replace(".", "");
        List<CodegenOperation> opList = operations.get(co.operationId);    
        // A later operation with an id already in use is renamed from its HTTP method and path;
        // the first one keeps the plain id.
        if (opList != null){
            co.operationId = createNewTag(co);
        }
        // This check runs after the rename, so a path-based name can still get the suffix; with a
        // model "order", the id "Order" becomes "OrderApi".
        if (sdtNames.contains(co.operationId.toLowerCase()) || reservedWords.contains(co.operationId.toLowerCase())){
            co.operationId = co.operationId + "Api";
        }
        // A fresh single-element list replaces whatever is stored under this key.
        opList = new ArrayList<CodegenOperation>();
        opList.add(co);
        operations.put(co.operationId, opList);
    }
    
    private String createNewTag(CodegenOperation co){
        //a tag that does not include http method (post, get,put,delete) will have up to now the path as tag
        String tmpPath = co.path;
        tmpPath = tmpPath.replaceAll("\\{", "");
        tmpPath = tmpPath.replaceAll("\\}", "");
        //We will add the http method to the tag
        String[] parts = (co.httpMethod.substring(0, 1) + co.httpMethod.substring(1).toLowerCase() + "/" + tmpPath).split("/");
        StringBuilder builder = new StringBuilder();
        // For the path "/" the split leaves only the method, because trailing empty strings are
        // dropped, so GET on the root yields "rootGet".
        if ("/".equals(tmpPath)) {
            //root path
            builder.append("root");
        }
        for (String part : parts) {
            if (part.length() > 0) {
                // Empty parts from double slashes skip this and append nothing.
                part = initialCaps(part);
                int index;
                // Each underscore is removed and the following letter is uppercased, so "Pet_id"
                // becomes "PetId".
                while (part.contains("_"))
                {
                    index = part.indexOf("_");
                    part = part.substring(0, index) + part.substring(index + 1, index + 2).toUpperCase() + part.substring(index + 2);
                }                
            }
            builder.append(part);
        }
        // sanitizeName strips whatever characters are left that may not appear in an identifier.
        return sanitizeName(builder.toString());
    }

    @Override
    protected String getOrGenerateOperationId(Operation operation, String path, String httpMethod) {
        // A missing id is built from the method and the path segments before the first brace. For
        // "get" on "/pet/{id}/photos" this gives "GetPet", so paths that differ only after a brace
        // share an id until addOperationToGroup renames the later ones.
        String operationId = operation.getOperationId();
        if (StringUtils.isBlank(operationId)) {
                operationId = httpMethod.substring(0, 1).toUpperCase() + httpMethod.substring(1).toLowerCase();
                String [] tagAux = null;
                if (path.contains("{"))
                    tagAux = path.split("\\{")[0].split("/");
                else
                    tagAux = path.split("/");
                for(String t : tagAux)
                {
                    if (!t.isEmpty())
                    {
                        operationId = operationId + t.substring(0, 1).toUpperCase() + t.substring(1);
                    }
                }
                LOGGER.warn("Empty operationId found for path: " + httpMethod + " " + path + ". Renamed to auto-generated operationId: " + operationId);
            } else {
                // A supplied id is only capitalized, so "findPets" becomes "FindPets".
                operationId = initialCaps(operationId);
                }
            return operationId;
    }
    
    private boolean includesHttpMethod(String tag) {
        // Only the ending of the lowercased tag is tested, so "PetGet" and "forget" both match.
        tag = tag.toLowerCase();
        return tag.endsWith("post")
                || tag.endsWith("put")
                || tag.endsWith("get")
                || tag.endsWith("delete");
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> postProcessOperations(Map<String, Object> objs) {
        Map<String, Object> operations = (Map<String, Object>) objs.get("operations");
        // Each API file gets its own fresh GUID.
        objs.put("guid", getNewGuid());
        if (operations != null) {
            List<CodegenOperation> ops = (List<CodegenOperation>) operations.get("operation");
            for (CodegenOperation operation : ops) {
                // Only the first consumed media type is checked; when it is JSON the flag is
                // cleared, so the templates mark only non-JSON bodies.
                if (operation.hasConsumes){
                    if (operation.consumes.get(0).get("mediaType").equals("application/json"))
                    {
                        operation.hasConsumes=false;
                    }
                }
                // The return type is mapped first, so the name-clash check below compares
                // parameters against the final type name, for example "Order" rather than
                // "Store.Order".
                defineReturnInOperation(operation);
                for (CodegenResponse res: operation.responses)
                {
                   // Double quotes in response messages become single quotes.
                   res.message = res.message.replaceAll("\\\"", "'");
                }
                // Maps each original parameter name to its final one, for the typed lists handled
                // by setDataType.
                Map<String, String> renamed = new HashMap<String, String>();
                for (CodegenParameter parm : operation.allParams) {
                    String originalName = parm.paramName;
                    if (varNames.contains(parm.paramName))
                    {
                        parm.paramName = parm.paramName  + "_";
                    }
                    if (operation.returnType != null && parm.paramName.toLowerCase().equals(operation.returnType.toLowerCase()))
                    {
                        parm.paramName = parm.paramName  + "_";
                    }
                    // The length properties are computed from the original swagger type before
                    // dataType is overwritten; "integer" becomes Numeric with a length of 5.
                    String dataTypeAux = getDataType(parm.dataType);
                    parm.example = extraProperties(dataTypeAux, parm.dataType);
                    parm.dataType = dataTypeAux;
                    // Cleared so that baseName holds only a module name, which
                    // defineParameterTypeInOperation sets for SDT types.
                    parm.baseName = null;
                    parm.hasValidation = false;
                    // The order matters: a domain sets baseType "Domain", which the type step
                    // below then skips, and the collection step replaces "List" with the element
                    // type before it is classified.
                    defineDomainsInOperation(parm);
                    defineCollectionsInOperation(parm);
                    defineParameterTypeInOperation(parm);
                    // Stored after the domain step, so a "d_" prefix added there is carried into
                    // the typed lists as well.
                    renamed.put(originalName, parm.paramName);
                }
                    
                // The typed parameter lists are mapped again here. They hold separate objects
                // from allParams, so they take the names given above, and a "List" type falls back
                // to the element's baseType.
                setDataType(operation.pathParams, renamed);
                setDataType(operation.queryParams, renamed);
                setDataType(operation.bodyParams, renamed);
                setDataType(operation.headerParams, renamed);
                setDataType(operation.formParams, renamed);
                
                for(CodegenParameter parm: operation.bodyParams)
                {
                    // A body parameter with a base type is flagged primitive, since setDataType
                    // only maps its type.
                    if (isBasType(parm.dataType))
                    {
                        parm.isPrimitiveType = true;
                    }
                }
                
                // The method is kept in title case, so "POST" becomes "Post".
                operation.httpMethod = operation.httpMethod.substring(0, 1) + operation.httpMethod.substring(1).toLowerCase();
                // The flag is reused to mark an operation that declares exactly one response.
                operation.isResponseBinary = operation.responses.size() == 1;
            }
        }
        return objs;
    }
    
    private void setDataType(List<CodegenParameter> parms, Map<String, String> renamed)
    {
        for(CodegenParameter parm: parms)
        {
            // The lookup uses the name from before renaming; a name that is missing from allParams
            // comes back null.
            parm.paramName = renamed.get(parm.paramName);
            parm.dataType = getDataType(parm.dataType);
            // A list parameter takes the mapped type of its elements instead.
            if (parm.dataType.equals("List"))
            {
                parm.dataType = getDataType(parm.baseType);
            }
        }
    }
    
    private void defineDomainsInOperation(CodegenParameter parm)
    {
        // An enum parameter becomes a Domain named after the parameter, with a "d_" prefix when it
        // clashes with a model, ignoring case. addDomain gives the domain a new name when one of
        // the same name holds other values.
        if (parm.isEnum && parm._enum != null)
        {      
            if (sdtNames.contains(parm.paramName.toLowerCase()))
            {
                parm.paramName = "d_" + parm.paramName;
            }
            Domain domain = addDomain(parm.paramName, parm.dataType, parm._enum);
            // These settings make defineParameterTypeInOperation leave the parameter alone.
            // datatypeWithEnum keeps the mapped value type, such as VarChar, and dataType becomes
            // the domain name, such as "status1".
            parm.baseType = "Domain";
            parm.datatypeWithEnum = parm.dataType;
            parm.dataType = domain.name;
            parm.isEnum = false;
            parm.isPrimitiveType=false;
            parm.uniqueItems = true;
            parm.hasValidation = true;
        }
    }
    
    private void defineCollectionsInOperation(CodegenParameter parm)
    {
        // isEnum is reused as the list marker, and the element type from baseType becomes the data
        // type.
        if (parm.dataType.equals("List"))
        {
            parm.isEnum = true;
            parm.dataType = getDataType(parm.baseType);
        }
    }
    
    private void defineReturnInOperation(CodegenOperation operation)
    {
        if (operation.returnType != null) //The API has response method
        {
            // The length properties for the return type travel in notes.
            String returnTypeAux = getDataType(operation.returnType);
            operation.notes = extraProperties(returnTypeAux, operation.returnType);
            operation.returnType = returnTypeAux;
            // Cleared so that nickname is only set when an SDT return type lies in a module.
            operation.nickname = null;
            // A list return takes its element type, and isMultipart records that it was a list.
            if(operation.returnType.equals("List"))
            {
                operation.returnType = getDataType(operation.returnBaseType);
                operation.isMultipart = true; //Used to mark List as returnType
            }
            if (isBasType(operation.returnType))
            {
                //The basic base type is output using baseType bas
                operation.returnBaseType = "bas";
                operation.returnTypeIsPrimitive = true;
            }else if (isExtType(operation.returnType))
            {
                operation.returnBaseType = "sdt";
                operation.returnTypeIsPrimitive = true;
            }
            else{
                //The returnType shouldn't be an embedded type. It is not possible to output an embedded type as baseType prop.
                //It is assumed that return type is a complex type defined in the model, so baseType is sdt.
                operation.returnBaseType = "sdt";
                operation.returnTypeIsPrimitive = false;
                // With module "Store", the type "Store.Order" becomes returnType "Order" with
                // nickname "Store".
                String[] dataAndModule = getDataTypeAndModuleForSDT(operation.returnType);
                operation.returnType = dataAndModule[0];
                operation.nickname = dataAndModule[1];
            }
        }
    }
    
    private void defineParameterTypeInOperation(CodegenParameter parm)
    {            
        // An empty baseType lets the equals check below run on parameters that had none.
        if (parm.baseType == null) parm.baseType = ""; 
        
        if (!parm.baseType.equals("Domain"))
        {
            if (isBasType(parm.dataType))
            {
                parm.baseType = "bas";
                parm.isPrimitiveType = true;
            }
            else if (isExtType(parm.dataType))
            {
                parm.baseType = "ext";
                parm.isPrimitiveType = true;
            }
            else
            {
                //It is not possible to output an embedded type as baseType prop.
                parm.baseType = "sdt";
                parm.isPrimitiveType = false;
                // The module prefix is stripped from the type and kept in baseName; with no
                // matching module, baseName stays null.
                String[] dataAndModule = getDataTypeAndModuleForSDT(parm.dataType);
                parm.dataType = dataAndModule[0];
                parm.baseName = dataAndModule[1];
            }
        }
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public Map<String, Object> postProcessModels(Map<String, Object> objs) {
        // Each model file gets fresh GUIDs for itself and its level.
        objs.put("guid", getNewGuid());
        objs.put("levelGuid", getNewGuid());
        List<Object> models = (List<Object>) objs.get("models");
        for (Object modelObj : models) {
            Map<String, Object> mo = (Map<String, Object>) modelObj;
            CodegenModel cm = (CodegenModel) mo.get("model");
        
            //The dataType complex in the model needs to be the type and the prop baseType needs to have sdt
            //The enums properties should be output here as domains
        
           cm.name = cm.classname;
           // Splits camel case into words for the description, so "PetOrder" becomes "Pet Order".
           cm.description = descriptionFromName(cm.classname);
           // Registered in lowercase so later operation ids and enum names are checked without
           // regard to case.
           sdtNames.add(cm.name.toLowerCase());
           // Runs before the loop, so a property added there goes through the same steps as the
           // declared ones.
           addPropertiesToModel(cm);
           for (CodegenProperty var : cm.allVars){
               
               var.description = descriptionFromName(var.name);
               // baseName is reused as a fresh GUID for each property.
               var.baseName = getNewGuid();
               var.datatype =  getDataType(var.datatype);
               // Reset so that only the steps below set the tag and the module, and so
               // defineVarTypeInModel can call equals on baseType.
               var.baseType = "";
               var.example = null;
               defineDomainsInModel(var);
               defineCollectionsInModel(var);
               //These functions need to be executed after defineDomainInModel and defineCollectionsInModel
               //because there are branches where fields were defined there, like var.dataType and var.isPrimitiveType.
               defineVarTypeInModel(var);
               
               // Computed last from the final datatype. Domain names and SDT names match neither
               // Numeric nor VarChar, so they get an empty string.
               var.complexType = extraProperties(var.datatype, var.complexType);
           }
        }
       
        // The same shared list is published after every call, so it holds the domains of all
        // models processed so far.
        additionalProperties.put("domains", domains);
        return objs;
    }
    
    private void addPropertiesToModel(CodegenModel cm)
    {
        // A model with no variables is given a single property named after the model, typed from
        // the first "type" value in its JSON; {"type":"string"} gives a VarChar property.
        if (!cm.hasVars)
        {
            String model = cm.modelJson.replaceAll("(\\r|\\n)", "");
            ObjectMapper mapper = new ObjectMapper();
            try {
                JsonNode json = mapper.readTree(model);
                List<String> type = json.findValuesAsText("type");
                if (type != null)
                {
                    CodegenProperty propType = new CodegenProperty();
                    propType.name = cm.classname;
                    propType.datatype = getDataType(type.get(0));
                    // postProcessModels turns complexType into the length properties.
                    propType.complexType = type.get(0);
                    // defineCollectionsInModel calls equals on datatypeWithEnum, so it must be set
                    // here.
                    propType.datatypeWithEnum = propType.datatype;
                    cm.allVars.add(propType);
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }            
        }
    }
    
    private void defineDomainsInModel(CodegenProperty var)
    {
        if (var.isEnum && var._enum != null)
        {          
            // As for parameters, an enum named like a model gets a "d_" prefix, and the domain's
            // name becomes the property's datatype.
            if (sdtNames.contains(var.name.toLowerCase()))
            {
                var.name = "d_" + var.name;
            }
            var.baseType = "Domain";
            Domain domain = addDomain(var.name, var.datatype, var._enum);
            var.datatype = domain.name;
            var.isEnum = false;
            var.isPrimitiveType=false;
                          
        }
    }
    
    /**
     * Returns the stored domain with this name and these values, or stores a new one. When a
     * domain of the same name holds other values, the new one gets a number after its name, so a
     * second "status" becomes "status1".
     */
    private Domain addDomain(String name, String type, List<String> values)
    {
        Domain domain = new Domain(name, type, values);
        // contains and indexOf use Domain.equals, which compares names only, so each pass looks up
        // the domain currently named name, name1, name2 and so on.
        for (int i = 1; domains.contains(domain); i++)
        {
            Domain stored = domains.get(domains.indexOf(domain));
            if (stored.hasSameValues(domain))
            {
                return stored;
            }
            domain.name = name + i;
        }
        domains.add(domain);
        return domain;
    }
    
    private void defineCollectionsInModel(CodegenProperty var)
    {
        // Both fields are checked, and the mapped complexType becomes the datatype; isEnum is
        // reused as the list marker.
        if (var.datatypeWithEnum.equals("List") || var.datatype.equals("List") )
        {
            var.isEnum = true;
            var.datatype = getDataType(var.complexType);
        }
    }
    
    private void defineVarTypeInModel(CodegenProperty var)
    {                       
        if (!var.baseType.equals("Domain"))
        {
            if (isBasType(var.datatype))
            {
                var.baseType = "bas";
                var.isPrimitiveType = true;
            }
            else if (isExtType(var.datatype))
            {
                var.baseType = "ext";
                var.isPrimitiveType = true;
            }
            else
            {
                //It is not possible to output an embedded type as baseType prop.
                var.baseType = "sdt";
                var.isPrimitiveType = false;
                String[] dataAndModule = getDataTypeAndModuleForSDT(var.datatype);
                var.datatype = dataAndModule[0];
                // example is reused to hold the module of an SDT type, or null when none matches.
                var.example = dataAndModule[1];
            }
        }
    }
    
    @Override
    public Map<String, Object> postProcessAllModels(Map<String, Object> objs) {
        
        // Levels are set before modules: defineSDTLevelsInModels clears vendorExtensions on every
        // model, and defineModulesForSDTs then recreates them for models without a parent.
        Map<String, CodegenModel> allModels = indexAllModelsByName(objs);
        defineSDTLevelsInModels(allModels);
        defineModulesForSDTs(allModels.values());
        additionalProperties.put("modules", modules);
        return objs;
    }
    
    @SuppressWarnings("unchecked")
    private Map<String, CodegenModel> indexAllModelsByName(Map<String, Object> objs) {
        Map<String, CodegenModel> allModels = new HashMap<String, CodegenModel>();
        for (Map.Entry<String, Object> entry : objs.entrySet()) {
            // Models are keyed by the converted name of their entry; if one entry held several
            // models, the last one would win.
            String modelName = toModelName(entry.getKey());
            Map<String, Object> inner = (Map<String, Object>) entry.getValue();
            List<Map<String, Object>> models = (List<Map<String, Object>>) inner.get("models");
            for (Map<String, Object> mo : models) {
                CodegenModel cm = (CodegenModel) mo.get("model");
                allModels.put(modelName, cm);
            }
        }
        return allModels;
    }
    
    private void defineSDTLevelsInModels(Map<String, CodegenModel> allModels) {
        if (supportsInheritance) {
            for (CodegenModel cm : allModels.values()) {
                // Child models end with no vendor extensions, since defineModulesForSDTs skips
                // them.
                cm.vendorExtensions = null;
                if (cm.parent != null) {
                    final CodegenModel parentModel = allModels.get(cm.parent);
                    if (parentModel.interfaces == null) {
                        parentModel.interfaces = new ArrayList<String>();
                    }
                    // A child's class name is cut to its last dotted segment before it is added to
                    // the parent's interfaces, so "Zoo.Cat" is listed as "Cat".
                    String[] name = cm.classname.split("[.]");
                    if (name.length > 0) {
                        cm.classname = name[name.length - 1];
                    }
                    parentModel.interfaces.add(cm.classname);
                    if (parentModel.interfaceModels == null) {
                        parentModel.interfaceModels = new ArrayList<CodegenModel>();
                    }
                    parentModel.interfaceModels.add(cm);
                }
            }
        }
    }
    
    private void defineModulesForSDTs(Collection<CodegenModel> models) {
        for (CodegenModel cm : models) {
            if(cm.parent == null){
                //This model is not nested (not Level Property), 
                // it can be a Generic Type or a simple SDT
                //But in any case it will have a Module
                String[] name = cm.classname.split("[.]");
                // For "Sales.Orders.Invoice" the class name becomes "Invoice" and the module
                // "Sales.Orders"; a name without dots gets no module.
                if (name.length > 1) //Model from the same project (except generics)
                {
                    cm.classname = name[name.length - 1];
                    String moduleName = name[0];
                    for (int i = 1; i < name.length - 1; i++) {
                        moduleName += "." + name[i];
                    }
                    cm.vendorExtensions = new LinkedHashMap<String, Object>();
                    cm.vendorExtensions.put("module", moduleName);
                    Module m = generateModule(moduleName);
                    // This registers the module and every missing ancestor, each with its own
                    // guid. For "A.B.C" that adds A, A.B and A.B.C. generateModule builds a fresh
                    // chain with no guid. indexOf finds the stored module by name path only, so
                    // every model of a module carries the guid that Modules.xml gives it.
                    addParentModules(moduleName);
                    cm.vendorExtensions.put("guidM", modules.get(modules.indexOf(m)).guidM);
                    // Kept free of duplicates for the prefix lookups in
                    // getDataTypeAndModuleForSDT.
                    if (!moduleNames.contains(moduleName))
                    {
                        moduleNames.add(moduleName);
                    }
                }                
            }
        }
    }
    
    private Module generateModule(String fullname){
        // Builds a detached chain and returns its leaf, so "A.B" gives B with parent A; it carries
        // no guid and serves only as a lookup key.
        String[] modules = fullname.split("[.]");
        Module parent = null;
        for(String m: modules)
        {
            Module module = new Module(parent, m);            
            parent = module;
        }
        return parent;
    }
    
    private void addParentModules(String fullname){
        String[] name = fullname.split("[.]");
        Module parent = null;
        for(String m: name)
        {
            Module module = new Module(parent, m);            
            // Only a module that is not yet stored gets a new guid, so guids stay stable across
            // models of the same module.
            if (!modules.contains(module))
            {
                module.guidM = getNewGuid();
                module.parent = parent;
                modules.add(module);
            }
            // The stored instance is the parent, so a module added under an existing one points
            // at the ancestor that holds the guid.
            parent = modules.get(modules.indexOf(module));
        }
    }
    
    @Override
    public String toApiName(String name) {
        // An empty name falls back to "DefaultApi"; any other name is used unchanged.
        if (name.length() == 0) {
            return "DefaultApi";
        }
        return name;
    }
    
    private boolean isBasType(String type)
    {
        return baseTypes.contains(type);
    }
    
    private boolean isExtType(String type)
    {
        return extTypes.contains(type);
    }
    
    private String[] getDataTypeAndModuleForSDT(String datatype)
    {
        String[] dataAndModule = new String[2];
        int size=0;
        String moduleName = null;
        for(String name: moduleNames)
        {
            // Longest-prefix match: with module names "A" and "A.B", datatype "A.B.Pet" picks
            // "A.B" and yields ["Pet", "A.B"]. A module name matches only when a dot follows it,
            // so "Ab" does not match datatype "AbPet". With no module match the type comes back
            // unchanged and the module is null.
            if (datatype.startsWith(name + ".") && name.length() > size)
            {
                moduleName = name;
                size=name.length();
            }
        }
        if (moduleName != null)
        {
            datatype = datatype.replace(moduleName + ".", "");
        }
        dataAndModule[0] = datatype;
        dataAndModule[1] = moduleName;
        return dataAndModule;
    }
    
    private String extraProperties(String type, String complexType)
    {
        // Only Numeric and VarChar types get extra properties, and only when both arguments are
        // non-null; every other case returns an empty string.
        String properties ="";
        if(type != null && complexType !=null)
        {
            switch(type){
                case "Numeric":
                properties = extraPropertiesForTypeNumeric(complexType);
                break;
                case "VarChar":
                properties = extraPropertiesForTypeVarChar(complexType);
                break;                            
            }
        }
        return properties;
    }
            
    private String extraPropertiesForTypeNumeric(String type){
        String returnValue = "";
        // Matching ignores case. integer and int32 give a length of 5, int64 and long give 10,
        // float and double give length 10 with 2 decimals, and anything else gives an empty
        // string.
        switch(type.toLowerCase()){
            case "integer":
            returnValue = "<Property><Name>Length</Name><Value>5</Value></Property><Property><Name>AttMaxLen</Name><Value>5</Value></Property>";
            break;
            case "int32":
            returnValue = "<Property><Name>Length</Name><Value>5</Value></Property><Property><Name>AttMaxLen</Name><Value>5</Value></Property>";
            break;
            case "int64":
            returnValue = "<Property><Name>Length</Name><Value>10</Value></Property><Property><Name>AttMaxLen</Name><Value>10</Value></Property>";
            break;
            case "long":
            returnValue = "<Property><Name>Length</Name><Value>10</Value></Property><Property><Name>AttMaxLen</Name><Value>10</Value></Property>";
            break;
            case "float":
            returnValue = "<Property><Name>Length</Name><Value>10</Value></Property><Property><Name>Decimals</Name><Value>2</Value></Property><Property><Name>AttMaxLen</Name><Value>10</Value></Property><Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
            break;
            case "double":
            returnValue = "<Property><Name>Length</Name><Value>10</Value></Property><Property><Name>Decimals</Name><Value>2</Value></Property><Property><Name>AttMaxLen</Name><Value>10</Value></Property><Property><Name>AttAvgLen</Name><Value>2</Value></Property>";
         }
        return returnValue;
    }
    
    private String extraPropertiesForTypeVarChar(String type){
        String returnValue = "";
        
        // Every VarChar gets a length of 256, and "password" in any case also sets IsPassword.
        String varCharLength="<Property><Name>Length</Name><Value>256</Value></Property><Property><Name>AttMaxLen</Name><Value>256</Value></Property>";
               
        switch(type.toLowerCase()){
            case "password":
            returnValue = varCharLength + "<Property><Name>IsPassword</Name><Value>True</Value></Property>";
            break;
            default:
            returnValue = varCharLength;
                    
        }
        return returnValue;
    }
    
    private String descriptionFromName(String name)
    {
        // A space is inserted only where a lowercase letter meets an uppercase one, so "URLValue"
        // stays unchanged and "petOrderItem" becomes "pet Order Item".
        return name.replaceAll("(\\p{Ll})(\\p{Lu})","$1 $2");
    }
    
    private String getNewGuid(){
        // Random, so the GUIDs differ on every run.
        return UUID.randomUUID().toString();    
    }
    
    class Module {
        public Module parent;
        public String name;
        public String guidM;

        public Module() {}

        public Module(Module parent, String name) {
            this.parent = parent;
            this.name = name;
        }
        
        public String getFullName() {
            // Walks up the parents, so C under B under A gives "A.B.C".
            String name = this.name;
            Module parent = this.parent;
            while (parent != null) {
                name = parent.name + "." + name;
                parent = parent.parent;
            }
            return name;
        }

        @Override
        public int hashCode() {
            int hash = 5;
            hash = 79 * hash + Objects.hashCode(this.parent);
            hash = 79 * hash + Objects.hashCode(this.name);
            hash = 79 * hash + Objects.hashCode(this.guidM);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Module other = (Module) obj;
            // Equality compares names up the whole chain and ignores guidM, so a detached chain
            // from generateModule finds the stored module with the same path.
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return Objects.equals(this.parent, other.parent);
        }               
    }
    
    
    class Domain
    {
        public String name;
        public String type;
        public List<Value> values;
        public String guid;
        /**
         * Length of the longest value after escaping; lengthIsDefault is true when that length is
         * at most 20.
         */
        public int maxLength;
        public boolean lengthIsDefault;
        static final int defaultLength = 20;
        
        public Domain(){
        }
        
        public Domain(String n, String t, List<String> v){
            name = n;
            type = t;
            // Values are built before the length, since the length is measured on the escaped
            // values.
            values = createListOfValues(v);
            maxLength = maxLengthOfValues(values);
            lengthIsDefault = (maxLength <= defaultLength);
            guid = getNewGuid();
        }

        @Override
        public int hashCode() {
            int hash = 3;
            // Hash and equality use the name only, so list lookups find a domain by name
            // regardless of its values.
            hash = 59 * hash + Objects.hashCode(this.name);
            return hash;
        }
                 
        private List<Value> createListOfValues(List<String> values)
        {
            List<Value> vs = new ArrayList<Value>();
            // Values are stored in reverse order with all whitespace removed, so ["open", "in
            // progress"] becomes ["inprogress", "open"].
            for(int i = values.size() - 1; i >= 0; i--)
            {
                Value v = new Value(values.get(i).replaceAll("\\s+", ""));
                vs.add(v);
            }
            return vs;
        }
        
        private int maxLengthOfValues(List<Value> values)
        {
            int length = 0;
            for(Value v : values)
            {
                // Escaping counts, so "a;b" is stored as "a\;b" and has a length of 4.
                if (v.value.length() > length)
                {
                    length = v.value.length();
                }
            }
            return length;
        }

        public boolean hasSameValues(Domain other)
        {
            // Compares the stored values in order; two domains built from the same list in the
            // same order compare equal.
            if (values.size() != other.values.size())
            {
                return false;
            }
            for (int i = 0; i < values.size(); i++)
            {
                if (!values.get(i).value.equals(other.values.get(i).value))
                {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Domain other = (Domain) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }
        
    }
    
    class Value
    {
        public String name;
        public String description;
        public String value;
        
        public Value(String v)
        {
            // Whitespace is removed by the caller, and normalizeName then makes the value usable
            // as a name.
            name = normalizeName(v);
            // quoteReplacement is needed because a backslash in a replacement string is otherwise
            // read as an escape, so each ";" is written as "\;".
            description = v.replaceAll(";", Matcher.quoteReplacement("\\;"));
            value = v.replaceAll(";", Matcher.quoteReplacement("\\;"));
        }
        
        private String normalizeName(String name){
            // \p{Alnum} covers ASCII only, so accented letters also become "_". A name not
            // starting with a letter gets a prefix, so "1-st" becomes "value_1_st".
            name = name.replaceAll("[^\\p{Alnum}\\s]", "_");
            if (!Character.isLetter(name.charAt(0)))
            {
                name = "value_" + name;                
            }
            return name;
            
        }
    }
    
     class JsonObject{
        /**
         * The name is fixed and equality uses only the name, so all JsonObject instances compare
         * equal.
         */
        public String name = "JsonObject";
        public String guid;
        public String guidLevel;
        public String guidProp;

        public JsonObject() {
            // Each instance draws three new GUIDs, for the object, its level and its property.
            guid = getNewGuid();
            guidLevel = getNewGuid();
            guidProp = getNewGuid();
        }     
        
        @Override
        public int hashCode() {
            int hash = 3;
            hash = 29 * hash + Objects.hashCode(this.name);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final JsonObject other = (JsonObject) obj;
            if (!Objects.equals(this.name, other.name)) {
                return false;
            }
            return true;
        }                      
    }
}
