-- The bundled content pack in its plainest form: the schema ContentStore reads and a small sample.
-- The build turns it into the asset content.sqlite: sqlite3 content.sqlite < content.sql
-- Pictures and audio are placeholders in stubs/media/{kind}/{sha256}.{ext}.
PRAGMA foreign_keys = OFF;
BEGIN;
CREATE TABLE meta (key TEXT PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE words (id TEXT PRIMARY KEY, seq INTEGER NOT NULL UNIQUE, pack INTEGER NOT NULL, fr TEXT NOT NULL, display_fr TEXT NOT NULL, zh TEXT NOT NULL, pos TEXT NOT NULL, article TEXT NOT NULL, gender TEXT NOT NULL, topic TEXT NOT NULL, example_fr TEXT NOT NULL, example_zh TEXT NOT NULL, hint TEXT NOT NULL, register TEXT NOT NULL, core INTEGER NOT NULL, mnemonic TEXT NOT NULL, aliases TEXT NOT NULL, fr_plain TEXT NOT NULL);
CREATE INDEX words_pack ON words (pack, seq);
CREATE TABLE clozes (word_id TEXT NOT NULL, position INTEGER NOT NULL, "before" TEXT NOT NULL, answer TEXT NOT NULL, "after" TEXT NOT NULL, example_zh TEXT NOT NULL, prompt TEXT NOT NULL, accepted TEXT NOT NULL, PRIMARY KEY (word_id, position));
CREATE TABLE packs (number INTEGER PRIMARY KEY, slug TEXT NOT NULL UNIQUE, category TEXT NOT NULL, category_title TEXT NOT NULL, title TEXT NOT NULL, scope_zh TEXT NOT NULL, word_count INTEGER NOT NULL, cover_kind TEXT NOT NULL, cover_sha256 TEXT NOT NULL, cover_ext TEXT NOT NULL, cover_bytes INTEGER NOT NULL, cover_alt_zh TEXT NOT NULL);
CREATE TABLE illustrations (word_id TEXT PRIMARY KEY, sha256 TEXT NOT NULL, ext TEXT NOT NULL, bytes INTEGER NOT NULL, alt_zh TEXT NOT NULL, caption_zh TEXT NOT NULL, target_sense_zh TEXT NOT NULL, highlight_start INTEGER, highlight_end INTEGER);
CREATE TABLE word_audio (word_id TEXT PRIMARY KEY, sha256 TEXT NOT NULL, ext TEXT NOT NULL, bytes INTEGER NOT NULL);
CREATE TABLE families (id INTEGER PRIMARY KEY, title TEXT NOT NULL, explanation TEXT NOT NULL, sources TEXT NOT NULL);
CREATE TABLE family_members (family_id INTEGER NOT NULL, word_id TEXT, fr TEXT NOT NULL, zh TEXT NOT NULL, position INTEGER NOT NULL, PRIMARY KEY (family_id, position));
CREATE INDEX family_members_word ON family_members (word_id);
CREATE TABLE word_hooks (word_id TEXT NOT NULL, kind TEXT NOT NULL, text TEXT NOT NULL);
CREATE TABLE word_synonyms (word_id TEXT NOT NULL, other_id TEXT NOT NULL, PRIMARY KEY (word_id, other_id));
CREATE TABLE word_confusables (word_id TEXT NOT NULL, other_id TEXT NOT NULL, kind TEXT NOT NULL, note TEXT NOT NULL, PRIMARY KEY (word_id, other_id));
CREATE TABLE gender_endings (ending TEXT PRIMARY KEY, gender TEXT NOT NULL, fit INTEGER NOT NULL, total INTEGER NOT NULL, reliable INTEGER NOT NULL, exceptions TEXT NOT NULL);
CREATE TABLE feed_channels (id INTEGER PRIMARY KEY, status TEXT NOT NULL, name TEXT NOT NULL, hook TEXT NOT NULL, tag TEXT NOT NULL, format TEXT NOT NULL, region TEXT NOT NULL, style TEXT NOT NULL, editor_score REAL NOT NULL, avatar_sha256 TEXT, avatar_ext TEXT, avatar_bytes INTEGER);
CREATE TABLE feed_posts (id TEXT PRIMARY KEY, channel_id INTEGER NOT NULL, position INTEGER NOT NULL, fr TEXT NOT NULL, zh TEXT NOT NULL, target_word_id TEXT, target_form TEXT NOT NULL, alt_zh TEXT NOT NULL, image_sha256 TEXT NOT NULL, image_ext TEXT NOT NULL, image_bytes INTEGER NOT NULL, image_width INTEGER NOT NULL, image_height INTEGER NOT NULL, audio_sha256 TEXT, audio_ext TEXT, audio_bytes INTEGER);
CREATE TABLE tcf_themes (id TEXT PRIMARY KEY, position INTEGER NOT NULL, title_zh TEXT NOT NULL);
CREATE TABLE tcf_missions (id TEXT PRIMARY KEY, theme_id TEXT NOT NULL, sequence INTEGER NOT NULL, title_zh TEXT NOT NULL, outcome_zh TEXT NOT NULL, target_word_ids TEXT);
CREATE TABLE tcf_journeys (mission_id TEXT PRIMARY KEY, goal_zh TEXT, step_ids TEXT);
CREATE TABLE tcf_mocks (id TEXT PRIMARY KEY, position INTEGER NOT NULL, title_zh TEXT NOT NULL);
CREATE TABLE tcf_mock_sections (mock_id TEXT NOT NULL, position INTEGER NOT NULL, section TEXT NOT NULL, item_count INTEGER NOT NULL, duration_seconds INTEGER NOT NULL, preparation_seconds INTEGER NOT NULL, requires_audio INTEGER NOT NULL, PRIMARY KEY (mock_id, position));
CREATE TABLE tcf_items (id TEXT PRIMARY KEY, owner_id TEXT NOT NULL, use TEXT NOT NULL, section TEXT NOT NULL, item_type TEXT NOT NULL, theme_id TEXT NOT NULL, position INTEGER NOT NULL, content_version TEXT NOT NULL);
CREATE INDEX tcf_items_owner ON tcf_items (owner_id, position);
CREATE TABLE tcf_item_bodies (id TEXT PRIMARY KEY, body TEXT NOT NULL);
CREATE TABLE tcf_audio (item_id TEXT PRIMARY KEY, sha256 TEXT NOT NULL, ext TEXT NOT NULL, bytes INTEGER NOT NULL, duration_seconds REAL NOT NULL, segments TEXT NOT NULL);
INSERT INTO meta VALUES
('schema_version','1'),
('content_version','2026.12-sample'),
('attribution','示例词库，仅供开发与测试使用。'),
('data_license','CC BY-SA 4.0'),
('data_license_url','https://creativecommons.org/licenses/by-sa/4.0/'),
('source_links','[{"name":"示例词库","license":"CC BY-SA 4.0","use":"词条、例句与释义","url":"https://creativecommons.org/licenses/by-sa/4.0/"}]');
INSERT INTO words VALUES
('fr-996c8da3ca1c',1,1,'maison','maison','房子；家','名词','la','阴性','居家','Ma maison est près de la gare.','我家在火车站附近。','','',1,'“美颂”——家里总有歌声。','[]','maison'),
('fr-c6507eb25961',2,1,'chambre','chambre','卧室；房间','名词','la','阴性','房间','La chambre donne sur le jardin.','卧室朝向花园。','','',1,'','[]','chambre'),
('fr-7b827e5f9ac6',3,1,'cuisine','cuisine','厨房；烹饪','名词','la','阴性','房间','On mange dans la cuisine.','我们在厨房吃饭。','','',0,'','[]','cuisine'),
('fr-a53d0e874f35',4,1,'fenêtre','fenêtre','窗户','名词','la','阴性','居家','Ouvre la fenêtre, il fait chaud.','开窗吧，天很热。','','',0,'','[]','fenetre'),
('fr-d44f51eadbe5',5,1,'porte','porte','门','名词','la','阴性','居家','Ferme la porte, s’il te plaît.','请关上门。','','',1,'','[]','porte'),
('fr-b49c08e1bd85',6,1,'lit','lit','床','名词','le','阳性','家具','Le lit est trop petit.','这张床太小了。','','',0,'','[]','lit'),
('fr-2c396583b8fe',7,1,'table','table','桌子','名词','la','阴性','家具','Les clés sont sur la table.','钥匙在桌子上。','','',1,'','[]','table'),
('fr-fb910ef7d45d',8,1,'clé','clé','钥匙','名词','la','阴性','居家','J’ai perdu ma clé.','我把钥匙弄丢了。','','',0,'','["clef"]','cle'),
('fr-a00d35d67f39',9,1,'salon','salon','客厅','名词','le','阳性','房间','Ils regardent la télé dans le salon.','他们在客厅看电视。','','口语',0,'','[]','salon'),
('fr-6de535fecbba',10,2,'gare','gare','火车站','名词','la','阴性','出行','Le train part de la gare à huit heures.','火车八点从车站出发。','','',1,'','[]','gare'),
('fr-5207bccad280',11,2,'rue','rue','街道','名词','la','阴性','街道','J’habite dans une rue calme.','我住在一条安静的街上。','','',1,'','[]','rue'),
('fr-fc5c457b1c4b',12,2,'ville','ville','城市','名词','la','阴性','城市','Lyon est une grande ville.','里昂是一座大城市。','','',1,'','[]','ville'),
('fr-176b9e6cfb84',13,2,'billet','billet','票；纸币','名词','le','阳性','出行','Tu as acheté ton billet de train ?','你买火车票了吗？','','',0,'','[]','billet'),
('fr-1012c9a47e65',14,2,'voiture','voiture','汽车','名词','la','阴性','出行','Elle va au travail en voiture.','她开车上班。','','',1,'','[]','voiture'),
('fr-035d22fc1be7',15,2,'ferme','ferme','农场','名词','la','阴性','乡村','Mes grands-parents vivent dans une ferme.','我祖父母住在农场。','','',0,'','[]','ferme'),
('fr-440b27d61421',16,2,'quartier','quartier','街区','名词','le','阳性','城市','Ce quartier est très animé.','这个街区很热闹。','','',0,'','[]','quartier'),
('fr-ef21f1b60d4a',17,2,'pharmacie','pharmacie','药店','名词','la','阴性','商店','La pharmacie ferme à dix-neuf heures.','药店晚上七点关门。','','',0,'','[]','pharmacie'),
('fr-1b1f310fb9ba',18,2,'loin','loin','远','副词','','','出行','La gare n’est pas loin d’ici.','火车站离这儿不远。','','',1,'','[]','loin'),
('fr-8c577c0b70a6',19,3,'travail','travail','工作','名词','le','阳性','职场','Je commence le travail à neuf heures.','我九点开始工作。','','',1,'','[]','travail'),
('fr-fe22b520f90a',20,3,'bureau','bureau','办公室；书桌','名词','le','阳性','职场','Mon bureau est au troisième étage.','我的办公室在四楼。','','',1,'','[]','bureau'),
('fr-d51b42dfec53',21,3,'réunion','réunion','会议','名词','la','阴性','会议','La réunion est reportée à demain.','会议推迟到明天。','','',0,'','[]','reunion'),
('fr-c9667d46cddc',22,3,'collègue','collègue','同事','名词','le','阴阳同形','同事','Ma collègue parle trois langues.','我的同事会说三种语言。','阴阳同形：un collègue / une collègue','',0,'','[]','collegue'),
('fr-8851815c3893',23,3,'salaire','salaire','工资','名词','le','阳性','职场','Son salaire a augmenté cette année.','他今年涨工资了。','','',0,'','[]','salaire'),
('fr-ad2417cc6ee4',24,3,'emploi','emploi','职位；就业','名词','l’','阳性','职场','Il cherche un emploi à Paris.','他在巴黎找工作。','','',0,'','[]','emploi'),
('fr-f0f4a5e74afc',25,3,'entreprise','entreprise','公司；企业','名词','l’','阴性','职场','Elle a créé son entreprise.','她创办了自己的公司。','','',0,'','[]','entreprise'),
('fr-8c0c360fdcc6',26,3,'métier','métier','职业；行当','名词','le','阳性','职场','Quel est ton métier ?','你是做什么职业的？','','',0,'','[]','metier'),
('fr-b037b3eb719b',27,3,'vacances','vacances','假期','名词','les','阴性','假期','On part en vacances en août.','我们八月去度假。','只用复数','',1,'永远用复数：les vacances。','[]','vacances'),
('fr-6b230159f222',28,4,'être','être','是；在','动词','','','基础','Je suis étudiant à Paris.','我是巴黎的学生。','','',1,'最常用的动词，变位要背熟：suis, es, est…','[]','etre'),
('fr-00300ba47858',29,4,'avoir','avoir','有','动词','','','基础','Nous avons deux enfants.','我们有两个孩子。','','',1,'','[]','avoir'),
('fr-037b71794587',30,4,'ajouter','ajouter','添加；补充','动词','','','基础','Ajoute un peu de sel.','加一点盐。','','',0,'','[]','ajouter'),
('fr-4643f5ef6824',31,4,'habiter','habiter','居住','动词','','','基础','Ils habitent à Marseille.','他们住在马赛。','','',1,'','[]','habiter'),
('fr-893f0deb9f77',32,4,'aimer','aimer','喜欢；爱','动词','','','情感','J’aime beaucoup cette ville.','我很喜欢这座城市。','','',1,'','[]','aimer'),
('fr-f5cf5e12c1ad',33,4,'prendre','prendre','拿；乘坐','动词','','','基础','Je prends le bus tous les matins.','我每天早上坐公交。','','',1,'','[]','prendre'),
('fr-1865c7c99306',34,4,'oublier','oublier','忘记','动词','','','基础','N’oublie pas ta clé !','别忘了钥匙！','','',0,'','[]','oublier'),
('fr-efdb9938ff84',35,4,'chercher','chercher','寻找','动词','','','基础','Je cherche la pharmacie.','我在找药店。','','',1,'','[]','chercher'),
('fr-f49ea40563dd',36,4,'trouver','trouver','找到','动词','','','基础','Tu as trouvé ton billet ?','你找到票了吗？','','',1,'','[]','trouver');
INSERT INTO packs VALUES
(1,'chez-soi','daily','日常生活','家里','房间、家具和住处',9,'cover','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'家里：纯色占位封面'),
(2,'en-ville','daily','日常生活','城里','出行、街道和商店',9,'cover','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'城里：纯色占位封面'),
(3,'au-travail','work','工作学习','上班','职场、同事和会议',9,'cover','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'上班：纯色占位封面'),
(4,'verbes-de-base','basics','基础','基础动词','最常用的动词',9,'cover','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'基础动词：纯色占位封面');
INSERT INTO clozes VALUES
('fr-996c8da3ca1c',1,'Ma ','maison',' est près de la gare.','我家在火车站附近。','房子；家','[]'),
('fr-fb910ef7d45d',1,'J’ai perdu ma ','clé','.','我把钥匙弄丢了。','钥匙','["clef"]'),
('fr-fb910ef7d45d',2,'Tu as pris la ','clé',' de la voiture ?','你拿车钥匙了吗？','钥匙','["clef"]'),
('fr-6de535fecbba',1,'Le train part de la ','gare',' à huit heures.','火车八点从车站出发。','火车站','[]'),
('fr-1012c9a47e65',1,'Elle va au travail en ','voiture','.','她开车上班。','汽车','[]'),
('fr-176b9e6cfb84',1,'Tu as acheté ton ','billet',' de train ?','你买火车票了吗？','票','[]'),
('fr-8c577c0b70a6',1,'Je commence le ','travail',' à neuf heures.','我九点开始工作。','工作','[]'),
('fr-d51b42dfec53',1,'La ','réunion',' est reportée à demain.','会议推迟到明天。','会议','[]'),
('fr-6b230159f222',1,'Je ','suis',' étudiant à Paris.','我是巴黎的学生。','是（je）','[]'),
('fr-00300ba47858',1,'Nous ','avons',' deux enfants.','我们有两个孩子。','有（nous）','[]'),
('fr-efdb9938ff84',1,'Je ','cherche',' la pharmacie.','我在找药店。','寻找（je）','[]'),
('fr-4643f5ef6824',1,'Ils ','habitent',' à Marseille.','他们住在马赛。','居住（ils）','[]'),
('fr-1865c7c99306',1,'N’','oublie',' pas ta clé !','别忘了钥匙！','忘记（tu，命令式）','[]');
INSERT INTO illustrations VALUES
('fr-996c8da3ca1c','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'一座小房子','我的家','房子',3,9),
('fr-6b230159f222','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'一个学生','我是学生','是',NULL,NULL),
('fr-c6507eb25961','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'一间卧室','朝花园的卧室','卧室',3,10),
('fr-fb910ef7d45d','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'一把钥匙','丢了的钥匙','钥匙',16,20),
('fr-6de535fecbba','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'火车站站台','八点的火车','火车站',20,24),
('fr-1012c9a47e65','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'一辆小汽车','开车上班','汽车',22,29),
('fr-fe22b520f90a','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'一间办公室','四楼的办公室','办公室',4,10),
('fr-d51b42dfec53','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'会议桌','推迟的会议','会议',3,11),
('fr-035d22fc1be7','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,'乡间农场','祖父母的农场','农场',35,40),
('fr-efdb9938ff84','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,'拿着地图找路的人','找药店','寻找',NULL,NULL);
INSERT INTO word_audio VALUES
('fr-996c8da3ca1c','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-6b230159f222','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-00300ba47858','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-6de535fecbba','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-8c577c0b70a6','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-fb910ef7d45d','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-1012c9a47e65','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-efdb9938ff84','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-f49ea40563dd','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('fr-fc5c457b1c4b','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044);
INSERT INTO families VALUES
(1,'travail 一家','都来自 travailler“干活”。','[{"title":"示例词源说明","url":"https://fr.wiktionary.org/"}]'),
(2,'habiter 一家','都和“住”有关，词根 habit-。','[{"title":"示例词源说明","url":"https://fr.wiktionary.org/"}]'),
(3,'chercher 一家','“找”的动作和结果。','[]');
INSERT INTO family_members VALUES
(1,'fr-8c577c0b70a6','travail','工作',1),
(1,NULL,'travailler','工作（动词）',2),
(1,NULL,'travailleur','劳动者',3),
(2,'fr-4643f5ef6824','habiter','居住',1),
(2,NULL,'habitant','居民',2),
(2,NULL,'habitation','住所',3),
(3,'fr-efdb9938ff84','chercher','寻找',1),
(3,NULL,'recherche','研究；搜寻',2),
(3,NULL,'chercheur','研究员',3);
INSERT INTO word_hooks VALUES
('fr-996c8da3ca1c','英','英语 mansion（宅邸）同源。'),
('fr-6b230159f222','联','“être”像“饿吐”——饿了就是饿了。'),
('fr-2c396583b8fe','英','和英语 table 一样。'),
('fr-176b9e6cfb84','英≠','不是 billet（英语“营房”），是票。'),
('fr-d44f51eadbe5','英','英语 port（港口、入口）同源。'),
('fr-8851815c3893','英','英语 salary。'),
('fr-f0f4a5e74afc','拆','entre（之间）+ prise（拿）→ 着手做的事。'),
('fr-ef21f1b60d4a','英','英语 pharmacy。'),
('fr-1b1f310fb9ba','声','读 [lwɛ̃]，像“路远”。');
INSERT INTO word_synonyms VALUES
('fr-8c577c0b70a6','fr-ad2417cc6ee4'),
('fr-ad2417cc6ee4','fr-8c577c0b70a6'),
('fr-ad2417cc6ee4','fr-8c0c360fdcc6'),
('fr-8c0c360fdcc6','fr-ad2417cc6ee4'),
('fr-8c577c0b70a6','fr-8c0c360fdcc6'),
('fr-8c0c360fdcc6','fr-8c577c0b70a6');
INSERT INTO word_confusables VALUES
('fr-efdb9938ff84','fr-f49ea40563dd','near','chercher 是“找”的过程，trouver 是“找到”。'),
('fr-8c577c0b70a6','fr-ad2417cc6ee4','synonym','travail 泛指工作，emploi 指一个职位。'),
('fr-ad2417cc6ee4','fr-8c0c360fdcc6','synonym','métier 是一门手艺或职业，emploi 是具体职位。'),
('fr-a00d35d67f39','fr-8851815c3893','form','salon 客厅，salaire 工资：开头一样，意思无关。'),
('fr-996c8da3ca1c','fr-c6507eb25961','near',''),
('fr-4643f5ef6824','fr-996c8da3ca1c','family','');
INSERT INTO gender_endings VALUES
('tion','阴性',96,97,1,'["bastion"]'),
('ion','阴性',88,92,1,'["avion","camion","million","lion"]'),
('ure','阴性',90,96,1,'["murmure","mercure"]'),
('ie','阴性',92,95,1,'["génie","incendie","parapluie"]'),
('eau','阳性',95,98,1,'["eau","peau"]'),
('ier','阳性',99,100,1,'[]'),
('age','阳性',85,93,1,'["image","page","plage","cage","rage"]'),
('e','阴性',60,100,0,'[]'),
('on','阳性',55,100,0,'["maison","chanson"]');
INSERT INTO feed_channels VALUES
(1,'live','巴黎一日','跟着镜头走一天巴黎。','城市','图文','法国 · 巴黎','轻松',0.8,'918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136),
(2,'live','魁北克上班族','听魁北克人说工作日常。','职场','图文','加拿大 · 魁北克','日常',0.6,'ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136),
(3,'coming','乡村周末','即将上线。','生活','图文','法国 · 普罗旺斯','安静',0.4,NULL,NULL,NULL);
INSERT INTO feed_posts VALUES
('post-1-1',1,1,'La gare est déjà pleine à sept heures.','七点车站就已经挤满了人。','fr-6de535fecbba','gare','纯色占位图：七点车站就已经挤满了人。','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,64,64,'f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('post-1-2',1,2,'On prend un café dans une petite rue.','在一条小街上喝杯咖啡。','fr-5207bccad280','rue','纯色占位图：在一条小街上喝杯咖啡。','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,64,64,NULL,NULL,NULL),
('post-1-3',1,3,'Cette ville ne dort jamais.','这座城市从不睡觉。','fr-fc5c457b1c4b','ville','纯色占位图：这座城市从不睡觉。','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,64,64,NULL,NULL,NULL),
('post-1-4',1,4,'La pharmacie du quartier est ouverte le dimanche.','街区的药店周日也开门。','fr-ef21f1b60d4a','pharmacie','纯色占位图：街区的药店周日也开门。','918f3d54200c998443819a9f92aaa005b92a803ca93feabb5f6238d02db646c4','png',136,64,64,NULL,NULL,NULL),
('post-2-1',2,1,'La réunion commence dans cinq minutes.','会议五分钟后开始。','fr-d51b42dfec53','réunion','纯色占位图：会议五分钟后开始。','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,64,64,'f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044),
('post-2-2',2,2,'Mon bureau donne sur le fleuve.','我的办公室朝着河。','fr-fe22b520f90a','bureau','纯色占位图：我的办公室朝着河。','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,64,64,NULL,NULL,NULL),
('post-2-3',2,3,'Les collègues partent en vacances en juillet.','同事们七月去度假。','fr-b037b3eb719b','vacances','纯色占位图：同事们七月去度假。','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,64,64,NULL,NULL,NULL),
('post-2-4',2,4,'Je cherche un emploi plus près de chez moi.','我在找一份离家近一点的工作。','fr-ad2417cc6ee4','emploi','纯色占位图：我在找一份离家近一点的工作。','ea528126cd35563bbcf19b9f9e2db0458efb234afa0005b2cd35eb35647ebf5d','png',136,64,64,NULL,NULL,NULL);
INSERT INTO tcf_themes VALUES
('t-home',1,'居住与城市生活'),
('t-work',2,'工作与职场');
INSERT INTO tcf_missions VALUES
('m-01','t-home',1,'租一间公寓','能看懂租房广告，问清房间和价格。','["fr-996c8da3ca1c","fr-c6507eb25961","fr-7b827e5f9ac6","fr-a00d35d67f39","fr-4643f5ef6824","fr-1b1f310fb9ba"]'),
('m-02','t-home',2,'在城里问路','能听懂路线说明，说清自己要去哪儿。','["fr-6de535fecbba","fr-5207bccad280","fr-ef21f1b60d4a","fr-440b27d61421","fr-efdb9938ff84","fr-f49ea40563dd","fr-f5cf5e12c1ad"]'),
('m-03','t-work',3,'准备一次工作会议','能读懂会议通知，写邮件、口头说明安排。','["fr-8c577c0b70a6","fr-fe22b520f90a","fr-d51b42dfec53","fr-c9667d46cddc","fr-ad2417cc6ee4","fr-f0f4a5e74afc"]');
INSERT INTO tcf_journeys VALUES
('m-01','从读广告到写信约看房','["m-01-1","m-01-3","m-01-4"]'),
('m-03','从会议通知到口头汇报','["m-03-1","m-03-2","m-03-3"]');
INSERT INTO tcf_mocks VALUES
('mock-1',1,'模考一');
INSERT INTO tcf_mock_sections VALUES
('mock-1',1,'listening',2,300,0,1),
('mock-1',2,'reading',2,600,0,0),
('mock-1',3,'writing',1,1800,0,0),
('mock-1',4,'oral',1,420,120,0);
INSERT INTO tcf_items VALUES
('m-01-1','m-01','training','lexical','meaning_in_context','t-home',1,'2026.12-sample'),
('m-01-2','m-01','training','listening','intent_response','t-home',2,'2026.12-sample'),
('m-01-3','m-01','training','reading','finite_gap','t-home',3,'2026.12-sample'),
('m-01-4','m-01','training','writing','writing_t1','t-home',4,'2026.12-sample'),
('m-02-1','m-02','training','listening','intent_response','t-home',1,'2026.12-sample'),
('m-02-2','m-02','training','oral','oral_t2','t-home',2,'2026.12-sample'),
('m-02-3','m-02','training','lexical','collocation_gap','t-home',3,'2026.12-sample'),
('m-03-1','m-03','training','reading','meaning_in_context','t-work',1,'2026.12-sample'),
('m-03-2','m-03','training','writing','writing_t3','t-work',2,'2026.12-sample'),
('m-03-3','m-03','training','oral','oral_t3','t-work',3,'2026.12-sample'),
('mock-1-l1','mock-1','mock','listening','intent_response','t-home',1,'2026.12-sample'),
('mock-1-l2','mock-1','mock','listening','intent_response','t-work',2,'2026.12-sample'),
('mock-1-r1','mock-1','mock','reading','meaning_in_context','t-home',3,'2026.12-sample'),
('mock-1-r2','mock-1','mock','reading','finite_gap','t-work',4,'2026.12-sample'),
('mock-1-w1','mock-1','mock','writing','writing_t1','t-home',5,'2026.12-sample'),
('mock-1-o1','mock-1','mock','oral','oral_t3','t-home',6,'2026.12-sample');
INSERT INTO tcf_item_bodies VALUES
('m-01-1','{"id":"m-01-1","ownerId":"m-01","use":"training","section":"lexical","itemType":"meaning_in_context","themeId":"t-home","targetWordIds":["fr-c6507eb25961"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Dans « La chambre donne sur le jardin », « donne sur » veut dire…","zh":"“La chambre donne sur le jardin”中 donne sur 的意思是……"},"stimulus":{"kind":"text","title":{"fr":"Annonce"},"textFr":"Appartement, deux pièces. La chambre donne sur le jardin."},"options":[{"id":"a","text":{"fr":"offre au jardin"}},{"id":"b","text":{"fr":"a une vue sur le jardin"}},{"id":"c","text":{"fr":"est plus petite que le jardin"}}],"hints":[{"id":"h1","textZh":"donner sur + 地点，常见于房屋描写。","level":1}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"b","rationaleZh":"donner sur 表示“朝向、面对”。","evidenceFr":"La chambre donne sur le jardin.","distractorRationales":[{"optionId":"a","reasonZh":"字面上的“给”在这里不通。"},{"optionId":"c","reasonZh":"句子没有比较大小。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-01-2','{"id":"m-01-2","ownerId":"m-01","use":"training","section":"listening","itemType":"intent_response","themeId":"t-home","targetWordIds":["fr-996c8da3ca1c"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Combien coûte le loyer ?","zh":"房租多少钱？"},"stimulus":{"kind":"dialogue","title":{"fr":"Au téléphone"},"turns":[{"speaker":"Agent","textFr":"Bonjour, l’appartement est libre à partir du premier mars."},{"speaker":"Client","textFr":"Et le loyer, c’est combien ?"},{"speaker":"Agent","textFr":"Sept cents euros, charges comprises."}],"audioId":null},"options":[{"id":"a","text":{"fr":"700 euros sans les charges"}},{"id":"b","text":{"fr":"700 euros charges comprises"}},{"id":"c","text":{"fr":"170 euros par semaine"}}],"hints":[{"id":"h1","textZh":"注意 charges comprises 这个短语。","level":1}],"transcriptPracticeAllowed":true,"feedback":{"objective":{"correctOptionId":"b","rationaleZh":"中介说 Sept cents euros, charges comprises。","evidenceFr":"Sept cents euros, charges comprises.","distractorRationales":[{"optionId":"a","reasonZh":"听到了 comprises，包含杂费。"},{"optionId":"c","reasonZh":"数字和时间单位都不对。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-01-3','{"id":"m-01-3","ownerId":"m-01","use":"training","section":"reading","itemType":"finite_gap","themeId":"t-home","targetWordIds":["fr-7b827e5f9ac6","fr-a00d35d67f39","fr-1b1f310fb9ba"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Selon l’annonce, l’appartement est…","zh":"根据广告，这套公寓……"},"stimulus":{"kind":"text","title":{"fr":"Petite annonce"},"textFr":"À louer : appartement calme, près de la gare, cuisine équipée, salon lumineux. Loin du bruit mais à dix minutes du centre-ville."},"options":[{"id":"a","text":{"fr":"près de la gare et calme"}},{"id":"b","text":{"fr":"dans le centre-ville, très bruyant"}},{"id":"c","text":{"fr":"sans cuisine"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"广告写 calme, près de la gare。","evidenceFr":"appartement calme, près de la gare","distractorRationales":[{"optionId":"b","reasonZh":"广告说离市中心十分钟，而且远离噪音。"},{"optionId":"c","reasonZh":"广告写了 cuisine équipée。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-01-4','{"id":"m-01-4","ownerId":"m-01","use":"training","section":"writing","itemType":"writing_t1","themeId":"t-home","targetWordIds":["fr-c6507eb25961","fr-4643f5ef6824"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Écrivez un message au propriétaire pour visiter l’appartement (60 à 120 mots).","zh":"给房东写一封短信，约时间看房（60–120 词）。"},"stimulus":{"kind":"text","title":{"fr":"Consigne"},"textFr":"Vous avez vu l’annonce. Présentez-vous, posez deux questions et proposez un moment pour la visite."},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"text","taskType":"message","preparationSeconds":0,"checklistZh":["自我介绍","问两个问题","提出看房时间"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Bonjour Madame, je m’appelle Lina. J’ai vu votre annonce pour l’appartement près de la gare. Est-ce que la chambre est meublée ? Les charges sont-elles comprises ? Je suis libre samedi matin pour une visite. Merci d’avance, Lina.","referenceResponseZh":"您好，我叫 Lina……","wordCount":{"min":60,"max":120}},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}'),
('m-02-1','{"id":"m-02-1","ownerId":"m-02","use":"training","section":"listening","itemType":"intent_response","themeId":"t-home","targetWordIds":["fr-ef21f1b60d4a","fr-5207bccad280","fr-6de535fecbba"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Où est la pharmacie ?","zh":"药店在哪里？"},"stimulus":{"kind":"dialogue","title":{"fr":"Dans la rue"},"turns":[{"speaker":"Passante","textFr":"La pharmacie ? Prenez la deuxième rue à gauche."},{"speaker":"Touriste","textFr":"C’est loin ?"},{"speaker":"Passante","textFr":"Non, cinq minutes à pied, en face de la gare."}],"audioId":null},"options":[{"id":"a","text":{"fr":"En face de la gare"}},{"id":"b","text":{"fr":"À côté de la gare"}},{"id":"c","text":{"fr":"Loin du centre"}}],"transcriptPracticeAllowed":true,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"路人说 en face de la gare。","evidenceFr":"en face de la gare","distractorRationales":[{"optionId":"b","reasonZh":"à côté 是“旁边”，她说的是“对面”。"},{"optionId":"c","reasonZh":"她说走路五分钟，不远。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-02-2','{"id":"m-02-2","ownerId":"m-02","use":"training","section":"oral","itemType":"oral_t2","themeId":"t-home","targetWordIds":["fr-6de535fecbba","fr-efdb9938ff84","fr-f5cf5e12c1ad","fr-1b1f310fb9ba"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Vous êtes dans une ville inconnue. Demandez le chemin de la gare à un passant.","zh":"你在陌生城市，向路人问去火车站的路。"},"stimulus":{"kind":"role_card","title":{"fr":"Demander son chemin","zh":"问路"}},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"speech","taskType":"interaction","preparationSeconds":120,"checklistZh":["礼貌开场","问清方向和距离","问交通方式","道谢"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Excusez-moi, je cherche la gare. C’est loin d’ici ? Je peux prendre le bus ? Merci beaucoup !","referenceResponseZh":"打扰一下，我在找火车站……","productionSeconds":210,"partnerGraph":{"entryNodeId":"n1","nodes":[{"id":"n1","intent":"问路","learnerQuestionExampleFr":"Excusez-moi, où est la gare ?","partnerTextFr":"Allez tout droit, puis tournez à droite.","followUpNodeIds":["n2","n3"],"terminal":false},{"id":"n2","intent":"问距离","learnerQuestionExampleFr":"C’est loin d’ici ?","partnerTextFr":"Non, dix minutes à pied.","followUpNodeIds":["n4"],"terminal":false},{"id":"n3","intent":"问交通","learnerQuestionExampleFr":"Je peux prendre le bus ?","partnerTextFr":"Oui, le bus 12 s’arrête devant la gare.","followUpNodeIds":["n4"],"terminal":false},{"id":"n4","intent":"道谢","learnerQuestionExampleFr":"Merci beaucoup !","partnerTextFr":"Je vous en prie, bonne journée.","followUpNodeIds":[],"terminal":true}]}},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}'),
('m-02-3','{"id":"m-02-3","ownerId":"m-02","use":"training","section":"lexical","itemType":"collocation_gap","themeId":"t-home","targetWordIds":["fr-f5cf5e12c1ad"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Je … le bus tous les matins.","zh":"我每天早上……公交。"},"stimulus":{"kind":"text","title":{"fr":"Phrase"},"textFr":"Je … le bus tous les matins."},"options":[{"id":"a","text":{"fr":"prends"}},{"id":"b","text":{"fr":"fais"}},{"id":"c","text":{"fr":"mets"}}],"hints":[{"id":"h1","textZh":"乘坐交通工具的固定搭配。","level":1}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"乘坐交通工具用 prendre。","evidenceFr":"Je prends le bus tous les matins.","distractorRationales":[{"optionId":"b","reasonZh":"faire 不和 le bus 搭配。"},{"optionId":"c","reasonZh":"mettre 是“放”。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-03-1','{"id":"m-03-1","ownerId":"m-03","use":"training","section":"reading","itemType":"meaning_in_context","themeId":"t-work","targetWordIds":["fr-d51b42dfec53","fr-c9667d46cddc","fr-fe22b520f90a"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Pourquoi la réunion est-elle reportée ?","zh":"会议为什么推迟？"},"stimulus":{"kind":"text","title":{"fr":"Courriel"},"textFr":"Chers collègues, la réunion de lundi est reportée à mardi, car la salle du troisième étage est en travaux. Merci de confirmer votre présence."},"options":[{"id":"a","text":{"fr":"La salle est en travaux"}},{"id":"b","text":{"fr":"Le directeur est malade"}},{"id":"c","text":{"fr":"Les collègues sont en vacances"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"邮件写 car la salle … est en travaux。","evidenceFr":"car la salle du troisième étage est en travaux","distractorRationales":[{"optionId":"b","reasonZh":"邮件没有提到经理。"},{"optionId":"c","reasonZh":"邮件没有提到假期。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('m-03-2','{"id":"m-03-2","ownerId":"m-03","use":"training","section":"writing","itemType":"writing_t3","themeId":"t-work","targetWordIds":["fr-8c577c0b70a6","fr-fe22b520f90a","fr-c9667d46cddc"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Résumez les deux points de vue puis donnez votre opinion sur le télétravail.","zh":"概括两种观点，再谈谈你对远程办公的看法。"},"stimulus":{"kind":"sources","title":{"fr":"Le télétravail","zh":"远程办公"},"sources":[{"id":"s1","titleFr":"Pour","textFr":"Le télétravail fait gagner du temps et réduit la fatigue des transports.","stanceZh":"支持"},{"id":"s2","titleFr":"Contre","textFr":"Sans bureau commun, les collègues se parlent moins et l’équipe perd en cohésion.","stanceZh":"反对"}]},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"text","taskType":"summary_opinion","preparationSeconds":0,"checklistZh":["两种观点都要概括","表明自己的立场","给出一个例子"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Pour certains, le télétravail fait gagner du temps. Pour d’autres, il isole les collègues. À mon avis, deux jours par semaine à la maison, c’est un bon équilibre.","referenceResponseZh":"有人认为……","wordCount":{"summaryMin":40,"summaryMax":80,"opinionMin":80,"opinionMax":120},"referenceSections":{"summaryFr":"Pour certains, le télétravail fait gagner du temps. Pour d’autres, il isole les collègues.","opinionFr":"À mon avis, deux jours par semaine à la maison, c’est un bon équilibre."}},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}'),
('m-03-3','{"id":"m-03-3","ownerId":"m-03","use":"training","section":"oral","itemType":"oral_t3","themeId":"t-work","targetWordIds":["fr-8c0c360fdcc6","fr-8c577c0b70a6","fr-893f0deb9f77"],"contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Selon vous, faut-il aimer son métier pour bien travailler ?","zh":"你认为，要做好工作一定得热爱自己的职业吗？"},"stimulus":{"kind":"role_card","title":{"fr":"Donner son opinion","zh":"表达观点"}},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"speech","taskType":"opinion","preparationSeconds":60,"checklistZh":["明确观点","两个理由","一个例子","总结"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Je pense qu’aimer son métier aide beaucoup, mais ce n’est pas suffisant…","referenceResponseZh":"我认为热爱职业很有帮助，但还不够……","productionSeconds":270},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-l1','{"id":"mock-1-l1","ownerId":"mock-1","use":"mock","section":"listening","itemType":"intent_response","themeId":"t-home","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"De quel quai part le train pour Lyon ?"},"stimulus":{"kind":"dialogue","title":{"fr":"Annonce en gare"},"turns":[{"speaker":"Voix","textFr":"Attention, le train pour Lyon partira du quai numéro quatre."}],"audioId":null},"options":[{"id":"a","text":{"fr":"Quai 2"}},{"id":"b","text":{"fr":"Quai 4"}},{"id":"c","text":{"fr":"Quai 14"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"b","rationaleZh":"广播说 quai numéro quatre。","evidenceFr":"du quai numéro quatre","distractorRationales":[{"optionId":"a","reasonZh":"听错数字。"},{"optionId":"c","reasonZh":"14 是另一段里的时间。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-l2','{"id":"mock-1-l2","ownerId":"mock-1","use":"mock","section":"listening","itemType":"intent_response","themeId":"t-work","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Où a lieu le rendez-vous ?"},"stimulus":{"kind":"dialogue","title":{"fr":"Au bureau"},"turns":[{"speaker":"Collègue","textFr":"On se retrouve à quatorze heures dans mon bureau ?"},{"speaker":"Vous","textFr":"D’accord, à tout à l’heure."}],"audioId":null},"options":[{"id":"a","text":{"fr":"Dans le bureau du collègue"}},{"id":"b","text":{"fr":"À la gare"}},{"id":"c","text":{"fr":"Au café"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"同事说 dans mon bureau。","evidenceFr":"dans mon bureau","distractorRationales":[{"optionId":"b","reasonZh":"没有提到车站。"},{"optionId":"c","reasonZh":"没有提到咖啡馆。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-r1','{"id":"mock-1-r1","ownerId":"mock-1","use":"mock","section":"reading","itemType":"meaning_in_context","themeId":"t-home","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Que propose l’affiche ?"},"stimulus":{"kind":"text","title":{"fr":"Affiche"},"textFr":"Fête du quartier samedi : musique, repas partagé, jeux pour enfants. Entrée libre."},"options":[{"id":"a","text":{"fr":"Une fête gratuite"}},{"id":"b","text":{"fr":"Un concert payant"}},{"id":"c","text":{"fr":"Une réunion de travail"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"Entrée libre 表示免费入场。","evidenceFr":"Entrée libre.","distractorRationales":[{"optionId":"b","reasonZh":"海报写 entrée libre。"},{"optionId":"c","reasonZh":"这是街区节日。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-r2','{"id":"mock-1-r2","ownerId":"mock-1","use":"mock","section":"reading","itemType":"finite_gap","themeId":"t-work","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Quand faut-il envoyer le dossier ?"},"stimulus":{"kind":"text","title":{"fr":"Offre d’emploi"},"textFr":"L’entreprise cherche un assistant. Envoyez votre dossier avant le 15 mai."},"options":[{"id":"a","text":{"fr":"Avant le 15 mai"}},{"id":"b","text":{"fr":"Après le 15 mai"}},{"id":"c","text":{"fr":"Le 5 mai"}}],"transcriptPracticeAllowed":false,"feedback":{"objective":{"correctOptionId":"a","rationaleZh":"启事写 avant le 15 mai。","evidenceFr":"avant le 15 mai","distractorRationales":[{"optionId":"b","reasonZh":"avant 是“之前”。"},{"optionId":"c","reasonZh":"日期不对。"}]},"revealPolicy":"after_answer"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-w1','{"id":"mock-1-w1","ownerId":"mock-1","use":"mock","section":"writing","itemType":"writing_t1","themeId":"t-home","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Écrivez à un ami pour l’inviter chez vous (60 à 120 mots)."},"stimulus":{"kind":"text","title":{"fr":"Consigne"},"textFr":"Donnez la date, l’adresse et expliquez comment venir."},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"text","taskType":"message","preparationSeconds":0,"checklistZh":["日期","地址","怎么来"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Salut Paul, je fais une petite fête samedi soir chez moi, 12 rue des Lilas. Prends le bus 3, arrêt Gare. À samedi !","referenceResponseZh":"你好 Paul……","wordCount":{"min":60,"max":120}},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}'),
('mock-1-o1','{"id":"mock-1-o1","ownerId":"mock-1","use":"mock","section":"oral","itemType":"oral_t3","themeId":"t-home","contentVersion":"2026.12-sample","difficulty":{"target":"B1"},"prompt":{"fr":"Préférez-vous habiter en ville ou à la campagne ? Pourquoi ?"},"stimulus":{"kind":"role_card","title":{"fr":"Donner son opinion"}},"options":[],"transcriptPracticeAllowed":false,"feedback":{"freeOutput":{"inputMode":"speech","taskType":"opinion","preparationSeconds":60,"checklistZh":["明确观点","两个理由","总结"],"rubric":[{"id":"task","labelZh":"完成任务","descriptors":{"0":"没有回应任务","1":"只回应了一部分","2":"基本完成","3":"完整、清楚地完成"},"evidencePromptZh":"对照要求逐条看是否做到"},{"id":"language","labelZh":"语言","descriptors":{"0":"错误多到难以理解","1":"错误较多","2":"偶有错误","3":"准确、自然"},"evidencePromptZh":"找出一个用得好的句子"}],"referenceResponseFr":"Je préfère habiter en ville, parce que tout est près…","referenceResponseZh":"我更喜欢住在城里……","productionSeconds":270},"revealPolicy":"after_submit"},"provenance":{"notOfficialExamItem":true}}');
INSERT INTO tcf_audio VALUES
('m-01-2','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044,3.0,'[{"role":"Agent","kind":"turn","text":"Bonjour, l’appartement est libre à partir du premier mars.","start":0.0,"duration":1.0},{"role":"Client","kind":"turn","text":"Et le loyer, c’est combien ?","start":1.0,"duration":1.0},{"role":"Agent","kind":"turn","text":"Sept cents euros, charges comprises.","start":2.0,"duration":1.0}]'),
('m-02-1','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044,3.0,'[{"role":"Passante","kind":"turn","text":"La pharmacie ? Prenez la deuxième rue à gauche.","start":0.0,"duration":1.0},{"role":"Touriste","kind":"turn","text":"C’est loin ?","start":1.0,"duration":1.0},{"role":"Passante","kind":"turn","text":"Non, cinq minutes à pied, en face de la gare.","start":2.0,"duration":1.0}]'),
('mock-1-l1','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044,3.0,'[{"role":"Voix","kind":"turn","text":"Attention, le train pour Lyon partira du quai numéro quatre.","start":0.0,"duration":3.0}]'),
('mock-1-l2','f63ffe0f865eb23ad9c5fddc7069f3a2e19b5d073260d0e81c429b554e02aff9','wav',48044,3.0,'[{"role":"Collègue","kind":"turn","text":"On se retrouve à quatorze heures dans mon bureau ?","start":0.0,"duration":1.5},{"role":"Vous","kind":"turn","text":"D’accord, à tout à l’heure.","start":1.5,"duration":1.5}]');
COMMIT;
