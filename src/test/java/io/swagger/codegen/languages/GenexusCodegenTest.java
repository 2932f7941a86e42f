/*
 * Generates code once from example/zoo.yaml into a class-wide temporary folder, then each test
 * parses the XML files written there and checks single values with XPath. generate drives
 * DefaultGenerator through a CodegenConfigurator, both for the shared zoo output and for a spec
 * that one test writes inline. read, text, all, itemType and source are small XPath helpers over
 * the parsed documents. The zoo tests only read the shared folder, so their order does not matter.
 */
package io.swagger.codegen.languages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.swagger.codegen.DefaultGenerator;
import io.swagger.codegen.config.CodegenConfigurator;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Runs swagger-codegen's generator with the language "genexus", as its CLI does, on the README's
 * example spec, and reads the XML files that it writes.
 */
public class GenexusCodegenTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Output directory of the shared generation. It is set once before any test and read by most
     * tests.
     */
    private static File zoo;

    @BeforeClass
    public static void generateZoo() throws Exception {
        zoo = generate("example/zoo.yaml");
    }

    /**
     * Each call takes a new subfolder, so the outputs of different specs never mix. The spec may
     * be a path relative to the working directory or an absolute one. toClientOptInput reads the
     * spec, and generate writes the files.
     */
    private static File generate(String spec) throws Exception {
        File output = folder.newFolder();
        CodegenConfigurator configurator = new CodegenConfigurator();
        configurator.setLang("genexus");
        configurator.setInputSpec(spec);
        configurator.setOutputDir(output.getAbsolutePath());
        new DefaultGenerator().opts(configurator.toClientOptInput()).generate();
        return output;
    }

    /**
     * parse throws when the file is absent, so a file the generator did not write fails the test
     * with an exception rather than an assertion.
     */
    private static Document read(File output, String name) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(output, name));
    }

    /**
     * The two-argument evaluate returns the XPath string value. That is "" when nothing matches,
     * and a number such as "0" for count(), which is why tests compare counts as strings.
     */
    private static String text(Document document, String xpath) throws Exception {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
    }

    /**
     * The values go into a set, so equal text collapses and size() counts distinct values.
     */
    private static Set<String> all(Document document, String xpath) throws Exception {
        NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, document, XPathConstants.NODESET);
        Set<String> values = new HashSet<String>();
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent());
        }
        return values;
    }

    /**
     * String evaluation returns the ATTCUSTOMTYPE value of the first matching item in document
     * order. Only properties directly under that item's Properties element are read.
     */
    private static String itemType(Document document, String item) throws Exception {
        return text(document, "//Level/Item[@Name='" + item + "']/Properties/Property[Name='ATTCUSTOMTYPE']/Value");
    }

    /**
     * Joins the sources of the first two parts, so one contains check finds text in either part.
     */
    private static String source(Document document) throws Exception {
        return text(document, "//Part[1]/Source") + text(document, "//Part[2]/Source");
    }

    @Test
    public void modelIsAnSdtWithAnItemPerProperty() throws Exception {
        Document animal = read(zoo, "Zoo.Animal.xml");
        Document modules = read(zoo, "Modules.xml");
        assertEquals("Animal", text(animal, "/ExportFile/Objects/Object/@name"));
        // The dotted name Zoo.Animal places the SDT under module Zoo, whose guid is read from
        // Modules.xml.
        assertEquals(text(modules, "//Object[@name='Zoo']/@guid"), text(animal, "//Object/@parentGuid"));
        assertEquals("bas:Numeric", itemType(animal, "id"));
        assertEquals("10", text(animal, "//Level/Item[@Name='id']//Property[Name='Length']/Value"));
        assertEquals("2", text(animal, "//Level/Item[@Name='weight']//Property[Name='Decimals']/Value"));
        assertEquals("bas:Date", itemType(animal, "birthday"));
        assertEquals("bas:DateTime", itemType(animal, "checkedAt"));
        assertEquals("Domain:status", itemType(animal, "status"));
        assertEquals("sdt:Tag", itemType(animal, "tags"));
        // tags is a collection of the Tag SDT rather than a single value.
        assertEquals("True", text(animal, "//Level/Item[@Name='tags']//Property[Name='AttCollection']/Value"));
        assertEquals("sdt:JsonObject", itemType(animal, "extra"));

        Document tag = read(zoo, "Tag.xml");
        // Tag has no dotted prefix, so its parent is the Model folder rather than a module.
        assertEquals(text(read(zoo, "Folders.xml"), "//Object[@name='Model']/@guid"), text(tag, "//Object/@parentGuid"));
        assertEquals("5", text(tag, "//Level/Item[@Name='id']//Property[Name='Length']/Value"));
    }

    @Test
    public void childModelIsALevelOfItsParent() throws Exception {
        Document animal = read(zoo, "Zoo.Animal.xml");
        assertEquals("bas:Boolean", text(animal, "//Level/Level[@Name='Cat']/Item[@Name='indoor']//Property[Name='ATTCUSTOMTYPE']/Value"));
        // Cat is nested as a Level inside Animal. Cat.xml must still exist, because read would
        // throw, but it holds no Object.
        assertEquals("0", text(read(zoo, "Cat.xml"), "count(//Object)"));
    }

    @Test
    public void aliasModelHasOneItemOfItsType() throws Exception {
        Document code = read(zoo, "Code.xml");
        // Exactly one item, named after the alias model Code.
        assertEquals("1", text(code, "count(//Item)"));
        assertEquals("bas:VarChar", itemType(code, "Code"));
        assertEquals("256", text(code, "//Item//Property[Name='Length']/Value"));
    }

    @Test
    public void enumsBecomeDomains() throws Exception {
        Document domains = read(zoo, "Domains.xml");
        assertEquals("bas:VarChar", text(domains, "//Object[@name='status']//Property[Name='ATTCUSTOMTYPE']/Value"));
        assertEquals("20", text(domains, "//Object[@name='status']//Property[Name='Length']/Value"));
        // One name:name:name entry per enum value, joined with semicolons.
        assertEquals("incare:incare:incare;sick:sick:sick;healthy:healthy:healthy",
                text(domains, "//Object[@name='status']//Property[Name='EnumValues']/Value"));
        // d_code must exist exactly once in Domains.xml.
        assertEquals("1", text(domains, "count(//Object[@name='d_code'])"));
        // An enum of the same name with other values gets a domain of its own.
        String keeperStatus = itemType(read(zoo, "Zoo.Staff.Keeper.xml"), "status").replace("Domain:", "");
        // The keeper's domain name is read from its item type after stripping the Domain: prefix,
        // so the test does not fix that name.
        assertEquals("offDuty:offDuty:offDuty;onDuty:onDuty:onDuty",
                text(domains, "//Object[@name='" + keeperStatus + "']//Property[Name='EnumValues']/Value"));
    }

    @Test
    public void foldersAndJsonObjectAreWritten() throws Exception {
        Document folders = read(zoo, "Folders.xml");
        String client = text(folders, "//Object[@name='Client']/@guid");
        // The Client folder must hold three child objects with distinct names.
        assertEquals(3, all(folders, "//Object[@parentGuid='" + client + "']/@name").size());
        Document jsonObject = read(zoo, "JsonObject.xml");
        assertEquals("JsonObject", text(jsonObject, "//Object/@name"));
        assertFalse(text(jsonObject, "//Level/@Guid").isEmpty());
    }

    @Test
    public void everyModuleAndModelPointsAtAModuleOfModulesXml() throws Exception {
        File spec = folder.newFile("modules.yaml");
        // The dotted names share prefixes. P.Q.R needs P and P.Q. A.B.C.D needs A, A.B and A.B.C.
        // A.B needs A. A.C.E needs A and A.C. That gives six distinct modules, and A.B is both a
        // model and a module.
        Files.write(spec.toPath(), ("swagger: \"2.0\"\ninfo: {title: t, version: \"1\"}\npaths: {}\ndefinitions:\n"
                + "  P.Q.R: {type: object, properties: {id: {type: integer}}}\n"
                + "  A.B.C.D: {type: object, properties: {id: {type: integer}}}\n"
                + "  A.B: {type: object, properties: {id: {type: integer}}}\n"
                + "  A.C.E: {type: object, properties: {id: {type: integer}}}\n").getBytes("UTF-8"));
        File output = generate(spec.getAbsolutePath());
        Document modules = read(output, "Modules.xml");
        Set<String> guids = all(modules, "//Object/@guid");
        assertEquals(6, guids.size());
        // Every parentGuid in Modules.xml must name a module written in the same file.
        assertTrue(guids.containsAll(all(modules, "//Object/@parentGuid")));
        for (String model : new String[] {"P.Q.R", "A.B.C.D", "A.B", "A.C.E"}) {
            assertTrue(model, guids.contains(text(read(output, model + ".xml"), "//Object/@parentGuid")));
        }
        // This spec has no free-form property. JsonObject.xml is still written but holds no
        // Object.
        assertEquals("0", text(read(output, "JsonObject.xml"), "count(//Object)"));
    }

    @Test
    public void operationIsAProcedureThatCallsTheApi() throws Exception {
        Document list = read(zoo, "ListAnimals.xml");
        assertEquals(text(read(zoo, "Folders.xml"), "//Object[@name='Api']/@guid"), text(list, "//Object/@parentGuid"));
        String code = source(list);
        // The input parameter message becomes message_ so it does not clash with the out parameter
        // message. The header X-Request-Id becomes X_Request_Id.
        assertTrue(code, code.contains("parm(in:&status, in:&message_, in:&limit, in:&X_Request_Id, out:&Animal, out:&success, out:&message);"));
        // The query key keeps the wire name message, while the value comes from &message_.
        assertTrue(code, code.contains("&localVarQueryParams.Set(!\"message\", ToJsonFormat(!\"VarChar\", &message_.ToString()))"));
        assertTrue(code, code.contains("CallApi(!\"Get\", &localVarPath, &localVarPathParams, &localVarQueryParams, !\"X-Request-Id:\" + ToJsonFormat(!\"VarChar\", &X_Request_Id.ToString())"));
        // The 400 response gets its own Case branch on the status code.
        assertTrue(code, code.contains("Case &localVarStatusCode = 400"));
        assertEquals("sdt:Zoo.Animal", text(list, "//Variable[@Name='Animal']//Property[Name='ATTCUSTOMTYPE']/Value"));
        assertEquals("True", text(list, "//Variable[@Name='Animal']//Property[Name='AttCollection']/Value"));
        assertEquals("Domain:status", text(list, "//Variable[@Name='status']//Property[Name='ATTCUSTOMTYPE']/Value"));

        code = source(read(zoo, "PutAnimals.xml"));
        // The path keeps its {animalId} template, and the value goes separately into
        // localVarPathParams.
        assertTrue(code, code.contains("&localVarPath = !\"/animals/{animalId}\""));
        assertTrue(code, code.contains("&localVarPathParams.Set(!\"animalId\", ToJsonFormat(!\"Numeric\", &animalId.ToString()))"));
        assertTrue(code, code.contains("&localVarFormParams.Set(!\"name\""));
        // A file form parameter is passed by its absolute name, in a separate collection from the
        // plain form parameters.
        assertTrue(code, code.contains("&localFileFormParams.Set(!\"photo\", &photo.GetAbsoluteName())"));
        assertTrue(code, code.contains("CallApi(!\"Put\""));

        code = source(read(zoo, "AddAnimal.xml"));
        // The body is sent as JSON, and the response text is parsed back into &Animal.
        assertTrue(code, code.contains("&body.ToJson(), &localVarResponse)"));
        assertTrue(code, code.contains("&Animal.FromJson(&localVarResponse.Response)"));

        Document name = read(zoo, "GetAnimalName.xml");
        // A plain string response gets a variable named after its type, VarChar.
        assertEquals("bas:VarChar", text(name, "//Variable[@Name='VarChar']//Property[Name='ATTCUSTOMTYPE']/Value"));
        assertTrue(source(name).contains("&VarChar.FromString(&localVarResponse.Response)"));
    }

    @Test
    public void operationNamesAvoidClashes() throws Exception {
        // Each procedure file must carry an object name equal to the file name. Tag and CallApi
        // are already used by the model Tag and the support procedure CallApi, and the test
        // expects TagApi and CallApiApi.
        for (String procedure : new String[] {"PutAnimals", "FindKeeper", "GetKeepersKeeperId", "TagApi", "CallApiApi", "DeleteAnimal"}) {
            assertEquals(procedure, text(read(zoo, procedure + ".xml"), "//Object/@name"));
        }
        // The response variable is typed with the full dotted model name.
        assertEquals("sdt:Zoo.Staff.Keeper", text(read(zoo, "GetKeepersKeeperId.xml"), "//Variable[@Name='Keeper']//Property[Name='ATTCUSTOMTYPE']/Value"));
        // Zookeeper is a root model, though its name starts with the module Zoo.
        assertEquals("sdt:Zookeeper", text(read(zoo, "FindKeeper.xml"), "//Variable[@Name='Zookeeper']//Property[Name='ATTCUSTOMTYPE']/Value"));
        // An enum parameter named after a model is sent under its wire name with its new name.
        assertTrue(source(read(zoo, "TagApi.xml")).contains("&localVarQueryParams.Set(!\"code\", ToJsonFormat(!\"VarChar\", &d_code.ToString()))"));
    }

    @Test
    public void supportObjectsAreWritten() throws Exception {
        Document baseUrl = read(zoo, "ApiBaseUrl.xml");
        assertTrue(source(baseUrl).contains("&BaseUrl = !\"http://localhost:8080/api\""));
        // CallApi's second part is exactly its parm rule. The generated procedures call it with
        // these nine arguments in this order.
        assertEquals("parm(in:&Method, in:&Path, in:&PathParams, in:&QueryParams, in:&HeaderParams, in:&FormParams, in:&FileFormParams, in:&Body, out:&ApiResponse);",
                text(read(zoo, "CallApi.xml"), "//Part[2]/Source"));
        // ApiResponse must hold exactly two items.
        assertEquals("2", text(read(zoo, "ApiResponse.xml"), "count(//Item)"));
        assertEquals("ToJsonFormat", text(read(zoo, "ToJsonFormat.xml"), "//Object/@name"));
    }
}
